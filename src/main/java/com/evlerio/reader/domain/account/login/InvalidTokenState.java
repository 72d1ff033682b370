/*
 * Entry state of an auto login, which decides from the cached MiAccount whether to sign in afresh
 * or reuse the existing account. An empty account goes to the job's login state. Otherwise, with a
 * network connection, it looks the account up through MiSdkManager and selects system or local
 * mode to match the cached account. It then proceeds to fetching the auth token.
 */
package com.evlerio.reader.domain.account.login;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.readercore.R;

/**
 * 检查小米帐户authToken是否有效状态
 */
public class InvalidTokenState implements LoginProcessState {

    private final MiAccount mMiAccount;
    private final LoginMiAccountJob mLoginJob;

    public InvalidTokenState(MiAccount miAccount, LoginMiAccountJob loginJob) {
        mMiAccount = miAccount;
        mLoginJob = loginJob;
    }

    @Override
    public void next() {
        boolean noCachedToken = this.mMiAccount.isEmpty();
        if (noCachedToken) {
            mLoginJob.setState(mLoginJob.getLoginState());
        } else {
            // Offline with a cached account fails straight away with a no-network cause instead of
            // trying the lookup.
            if (!NetworkMonitor.get().isNetworkConnected()) {
                LoginFailState state = mLoginJob.getFailState();
                state.setCause(DkApp.get().getString(R.string.report_no_network_error));
                mLoginJob.setState(state);
                return;
            }

            final Context context = DkApp.get().getApplicationContext();
            final MiSdkManager miSdkManager = MiSdkUtils.getMiSdkManager(context, true);

            miSdkManager.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
                @Override
                public void onAccountGet(Account account) {
                    // The mode is set before the checks below, so it stays set even when the login
                    // then fails.
                    if (mMiAccount.isSystemMiAccount()) {
                        miSdkManager.setUseSystem();
                    } else {
                        miSdkManager.setUseLocal();
                    }

                    Activity activity = DkApp.get().getTopActivity();
                    // The auth token request is made with the top activity, so a missing or
                    // finishing one ends the login here.
                    if (activity == null || activity.isFinishing()) {
                        mLoginJob.setState(mLoginJob.getFailState());
                        return;
                    }

                    if (account == null) {
                        mLoginJob.setState(mLoginJob.getFailState());
                    } else {
                        mLoginJob.setState(mLoginJob.getGetAuthTokenState());
                    }
                }
            });
        }
    }

}
