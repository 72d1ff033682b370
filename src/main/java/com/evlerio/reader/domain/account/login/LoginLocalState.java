/*
 * Login step that switches the Mi SDK to local account mode. It first clears all accounts held by
 * the SDK manager. Then, in the removal callback, it either fails for lack of network or selects
 * local mode and hands the job on to its query-service-token step.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.readercore.R;

/**
 * 本地账号登录
 */
public class LoginLocalState implements LoginProcessState, Account.LoginListener {

    private final MiAccount mMiAccount;
    private final LoginMiAccountJob mLoginJob;

    @Override
    public void next() {
        // The network check and the mode switch sit inside the callback, so they run only after
        // account removal has finished.
        MiSdkUtils.getMiSdkManager(DkApp.get(), true).removeAllAccounts(new Runnable() {
            @Override
            public void run() {
                if (!NetworkMonitor.get().isNetworkConnected()) {
                    onLoginError(mMiAccount, DkApp.get().getString(R.string.report_no_network_error));
                } else {
                    try {
                        // Any throwable from event reporting is swallowed, so statistics cannot
                        // stop the login.
                        DkReporter.get().logAutoEvent("login", "mi_account", "login_local");
                    } catch (Throwable t) {
                    }
                    MiSdkUtils.getMiSdkManager(DkApp.get().getApplicationContext()).setUseLocal();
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
        // The cause is stored on the fail step before it is entered, so the fail step can read it
        // when its next() runs.
        LoginFailState failState = mLoginJob.getFailState();
        failState.setCause(cause);
        mLoginJob.setState(failState);
    }

    public LoginLocalState(MiAccount miAccount, LoginMiAccountJob mLoginJob) {
        mMiAccount = miAccount;
        this.mLoginJob = mLoginJob;
    }
}
