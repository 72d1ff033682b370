/*
 * Login step that switches the Mi SDK to system account mode. After clearing all SDK accounts, it
 * checks the network in the removal callback. It then either fails or selects system mode and
 * moves to the query-service-token step. Unlike the local step, it reports no statistics event.
 */
package com.evlerio.reader.domain.account.login;

import android.text.TextUtils;
import android.widget.Toast;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.readercore.R;

/**
 * 系统账号登录
 */
public class LoginSystemState implements LoginProcessState,  Account.LoginListener {
    private final MiAccount mMiAccount;
    private final LoginMiAccountJob mLoginJob;

    public LoginSystemState(MiAccount miAccount, LoginMiAccountJob mLoginJob) {
        mMiAccount = miAccount;
        this.mLoginJob = mLoginJob;
    }

    @Override
    public void next() {
        MiSdkUtils.getMiSdkManager(DkApp.get(), true).removeAllAccounts(new Runnable() {
            @Override
            public void run() {
                if (!NetworkMonitor.get().isNetworkConnected()) {
                    onLoginError(mMiAccount, DkApp.get().getString(R.string.report_no_network_error));
                } else {
                    // The mode is set only after the accounts are removed and the network is
                    // confirmed.
                    MiSdkUtils.getMiSdkManager(DkApp.get().getApplicationContext()).setUseSystem();
                    mLoginJob.setState(mLoginJob.getQueryServiceTokenState());
                }
            }
        });


    }

    @Override
    public void onLoginOk(Account account) {

    }

    @Override
    public void onLoginError(Account account, String cause) {
        // A non-empty cause is shown to the user as a long toast before the job moves to the fail
        // step; an empty or null cause skips the toast.
        if (!TextUtils.isEmpty(cause)) {
            DkToast.makeText(DkApp.get(), cause, Toast.LENGTH_LONG).show();
        }

        LoginFailState failState = mLoginJob.getFailState();
        failState.setCause(cause);
        mLoginJob.setState(failState);
    }
}
