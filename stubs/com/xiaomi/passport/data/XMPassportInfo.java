// Stand-in for the Xiaomi passport SDK: the signed-in user and its token for one service.
package com.xiaomi.passport.data;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;

public class XMPassportInfo {
    public final String userId;
    public final String serviceId;
    public final String serviceToken;

    private XMPassportInfo(String userId, String serviceId, String serviceToken) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.serviceToken = serviceToken;
    }

    /**
     * Null when no account is signed in or it holds no token for the service.
     */
    public static XMPassportInfo build(Context context, String serviceId) {
        MiAccountManager manager = MiAccountManager.get(context);
        Account account = manager.getXiaomiAccount();
        if (account == null) {
            return null;
        }
        try {
            return new XMPassportInfo(account.name, serviceId, manager.blockingGetAuthToken(account, serviceId, false));
        } catch (Exception e) {
            return null;
        }
    }
}
