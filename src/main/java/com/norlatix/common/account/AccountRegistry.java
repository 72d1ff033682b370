package com.norlatix.common.account;

import android.accounts.Account;

import com.xiaomi.passport.accountmanager.MiAccountManager;

/**
 * Where the payment code finds the device's accounts; by default the passport account store.
 */
public class AccountRegistry {

    public interface AccountProvider {
        Account[] getAccountsByType(String type);
    }

    private static final AccountProvider DEFAULT_PROVIDER = new AccountProvider() {
        @Override
        public Account[] getAccountsByType(String type) {
            MiAccountManager manager = MiAccountManager.peek();
            return manager == null ? new Account[0] : manager.getAccountsByType(type);
        }
    };

    private static volatile AccountProvider sProvider = DEFAULT_PROVIDER;

    public static AccountProvider getAccountProvider() {
        return sProvider;
    }

    public static void setAccountProvider(AccountProvider provider) {
        sProvider = provider == null ? DEFAULT_PROVIDER : provider;
    }
}
