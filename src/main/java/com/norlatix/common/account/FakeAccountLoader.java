package com.norlatix.common.account;

/**
 * An account that stands for nobody (used where a loader is needed but no payment is made).
 */
class FakeAccountLoader implements AccountLoader {
    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public boolean isGuest() {
        return false;
    }
}
