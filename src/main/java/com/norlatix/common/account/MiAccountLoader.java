package com.norlatix.common.account;

import android.accounts.Account;

/**
 * A payment for the signed-in Xiaomi account.
 */
class MiAccountLoader implements AccountLoader {
    private final Account mAccount;

    MiAccountLoader(Account account) {
        mAccount = account;
    }

    @Override
    public String getUserId() {
        return mAccount.name;
    }

    @Override
    public boolean isGuest() {
        return false;
    }
}
