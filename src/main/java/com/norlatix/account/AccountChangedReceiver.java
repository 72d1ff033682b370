/*
 * Clears all WebView cookies when a login-accounts-changed broadcast arrives under either the
 * local or the system action. The only exception is a broadcast marking the change as an addition.
 * onReceive filters on the action and passes the intent to removeCookies, which checks the account
 * and update-type extras.
 */
package com.norlatix.account;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

public class AccountChangedReceiver extends BroadcastReceiver {
    public static final String LOGIN_ACCOUNTS_POST_CHANGED_ACTION_LOCAL = "com.xiaomi.accounts.LOGIN_ACCOUNTS_POST_CHANGED";
    public static final String LOGIN_ACCOUNTS_POST_CHANGED_ACTION_SYSTEM = "android.accounts.LOGIN_ACCOUNTS_POST_CHANGED";
    private static final String EXTRA_ACCOUNT = "extra_account";
    private static final String EXTRA_UPDATE_TYPE = "extra_update_type";

    private static final int TYPE_ADD = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (LOGIN_ACCOUNTS_POST_CHANGED_ACTION_LOCAL.equals(action) || LOGIN_ACCOUNTS_POST_CHANGED_ACTION_SYSTEM.equals(action)) {
            removeCookies(intent);
        }
    }

    private void removeCookies(Intent intent) {
        Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        // A missing update-type extra defaults to -1, which is not TYPE_ADD, so a broadcast
        // carrying an account but no type still clears cookies.
        int updateType = intent.getIntExtra(EXTRA_UPDATE_TYPE, -1);
        if (account != null && updateType != TYPE_ADD) {
            CookieManager.getInstance().removeAllCookie();
        }
    }

}
