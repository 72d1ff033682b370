// Stand-in for the Xiaomi passport SDK: stores a signed-in account in the account store.
package com.xiaomi.passport.utils;

import android.content.Context;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.accountmanager.MiAccountManager;

public class AuthenticatorUtil {
    public static void addOrUpdateAccountManager(Context context, AccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }
        MiAccountManager.get(context).addOrUpdateAccount(accountInfo);
    }
}
