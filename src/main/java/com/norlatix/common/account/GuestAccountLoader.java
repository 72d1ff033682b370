package com.norlatix.common.account;

/**
 * A payment without a signed-in account.
 */
class GuestAccountLoader implements AccountLoader {
    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public boolean isGuest() {
        return true;
    }
}
