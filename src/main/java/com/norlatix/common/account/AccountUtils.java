/*
 * Static helpers that build account loaders and look up device accounts of type "com.xiaomi"
 * through the provider returned by AccountRegistry. getMiUserId and getCurrentAccountLoader both
 * rely on getMiAccount, which uses only the first account of that type. getCurrentAccountLoader
 * then chooses a loader from that lookup and the parsed minimum level.
 */
package com.norlatix.common.account;

import android.accounts.Account;
import android.content.Context;

/**
 * Util class for account.
 */
public class AccountUtils {
    private AccountUtils() {
    }

    /**
     * Create a {@link AccountLoader} for given account.
     */
    public static AccountLoader newMiAccountLoader(Account account) {
        return new MiAccountLoader(account);
    }

    /**
     * Create a {@link AccountLoader} without a usable account.
     */
    public static AccountLoader newGuestAccountLoader() {
        return new GuestAccountLoader();
    }

    public static AccountLoader newFakeAccountLoader() {
        return new FakeAccountLoader();
    }

    public static boolean hasMiAccount(Context context) {
        return AccountRegistry.getAccountProvider().getAccountsByType("com.xiaomi").length > 0;
    }

    public static Account getMiAccount(Context context) {
        Account[] accounts = AccountRegistry.getAccountProvider().getAccountsByType("com.xiaomi");
        if (accounts.length == 0) {
            return null;
        } else {
            return accounts[0];
        }
    }

    public static String getMiUserId(Context context) {
        Account account = getMiAccount(context);
        if (account != null) {
            return account.name;
        } else {
            // Callers get an empty string rather than null when no account exists.
            return "";
        }
    }

    /**
     * @param minLevel the minLevel of account user provide
     * @return mi account loader or guest auth loader
     */
    public static AccountLoader getCurrentAccountLoader(Context context, String minLevel) {
        AccountLevel level = AccountLevel.get(minLevel);
        Account account = AccountUtils.getMiAccount(context);
        if (account != null) {
            return AccountUtils.newMiAccountLoader(account);
        } else if (level != AccountLevel.SYSTEM) {
            return AccountUtils.newGuestAccountLoader();
        } else {
            return null;
        }
    }
}
