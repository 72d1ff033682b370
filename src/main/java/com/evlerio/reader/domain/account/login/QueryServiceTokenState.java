/*
 * Checks through the MiSdkManager whether a Xiaomi system account exists and picks the job's next
 * step from the answer: with no account it goes to the add-account state, otherwise to the
 * auth-token state. The choice is made in the callback, so the job does not advance until the
 * manager answers.
 */
package com.evlerio.reader.domain.account.login;

import android.accounts.Account;
import android.content.Context;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;

public class QueryServiceTokenState implements LoginProcessState {
    private final LoginMiAccountJob mLoginJob;

    public QueryServiceTokenState(LoginMiAccountJob job) {
        mLoginJob = job;
    }

    @Override
    public void next() {
        Context appContext = DkApp.get().getApplicationContext();
        MiSdkManager miSdkMgr = MiSdkUtils.getMiSdkManager(appContext, true);
        miSdkMgr.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
            @Override
            public void onAccountGet(Account account) {
                if (null == account) {
                    mLoginJob.setState(mLoginJob.getAddMiAccountState());
                } else {
                    mLoginJob.setState(mLoginJob.getGetAuthTokenState());
                }
            }
        });
    }
}
