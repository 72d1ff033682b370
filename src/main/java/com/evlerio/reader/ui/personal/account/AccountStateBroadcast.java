/*
 * Sends the broadcast action "com.evlerio.reader.ACCOUNT_STATE_CHANGED" through the given context
 * when a login completes its second half and on logoff. The first half of a login and detail
 * changes send nothing. Registration with AccountManager waits until the app is ready, so account
 * events before that point are not broadcast.
 */
package com.evlerio.reader.ui.personal.account;

import android.content.Context;
import android.content.Intent;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;

public class AccountStateBroadcast implements AccountListener {
    private final Context mContext;

    public AccountStateBroadcast(Context context) {
        this.mContext = context;
        // The listener is added only once the app reports ready, not in the constructor itself.
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                AccountManager.get().addAccountListener(AccountStateBroadcast.this);
            }
        });
    }

    @Override
    public void onAccountLoginedTopHalf(BaseAccount account) {}

    @Override
    public void onAccountLoginedBottomHalf(BaseAccount account) {
        // The intent has no extras, so receivers learn only that the state changed and must read
        // the account themselves.
        Intent intent = new Intent("com.evlerio.reader.ACCOUNT_STATE_CHANGED");
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onAccountLogoff(BaseAccount account) {
        Intent intent = new Intent("com.evlerio.reader.ACCOUNT_STATE_CHANGED");
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onAccountDetailChanged(BaseAccount account) {

    }
}
