/*
 * Fetches an auth token for the current account through MiSdkManager and stores it on the login
 * job as the service token. Once the token arrives the job moves to its DK-token query state; if
 * reading the result throws, it moves to the fail state.
 */
package com.evlerio.reader.domain.account.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.readercore.R;

public class GetAuthTokenState implements LoginProcessState, AccountManagerCallback<Bundle> {

    private final LoginMiAccountJob mLoginJob;

    public GetAuthTokenState(LoginMiAccountJob loginJob) {
        mLoginJob = loginJob;
    }

    @Override
    public void next() {
        Context context = DkApp.get().getApplicationContext();
        final MiSdkManager miSdkManager = MiSdkUtils.getMiSdkManager(context, true);
        miSdkManager.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
            @Override
            public void onAccountGet(Account account) {
                miSdkManager.getAuthToken(account, "reader",
                        null, DkApp.get().getTopActivity(), GetAuthTokenState.this);
            }
        });
    }


    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // AccountManagerFuture.getResult throws if the request failed or was cancelled, which
            // lands in the catch below.
            String cachedServiceToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            mLoginJob.setServiceToken(cachedServiceToken);
            // The token is stored before the switch because setState runs the next state at once.
            mLoginJob.setState(mLoginJob.getQueryDkTokenState());
        } catch (Exception e) {

            e.printStackTrace();
            String error = "";
            // The cause is the network error text only when offline; any other failure reports an
            // empty cause.
            if (!NetworkMonitor.get().isNetworkConnected()) {
                error = DkApp.get()
                        .getApplicationContext().getResources().getString(R.string.general__shared__network_error);
            }

            LoginFailState state = mLoginJob.getFailState();
            state.setCause(error);
            mLoginJob.setState(state);
        }
    }

}
