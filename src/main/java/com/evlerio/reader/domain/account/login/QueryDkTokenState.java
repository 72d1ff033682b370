package com.evlerio.reader.domain.account.login;

import android.accounts.Account;
import android.text.TextUtils;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.domain.account.MiAccountDetail;
import com.evlerio.reader.domain.account.webservice.MiAccountInfo;
import com.evlerio.reader.domain.account.webservice.MiAccountService;
import com.evlerio.reader.domain.account.webservice.MiPassportService;
import com.evlerio.readercore.R;

/**
 * Exchanges the Xiaomi service token held by the job for the reader's own token, fetches the
 * profile of the SDK account and leaves both with the Mi account as unmerged data; then the job
 * moves on to the merge state.
 */
public class QueryDkTokenState implements LoginProcessState {
    private final MiAccount mMiAccount;
    private final LoginMiAccountJob mLoginJob;

    public QueryDkTokenState(MiAccount miAccount, LoginMiAccountJob loginJob) {
        mMiAccount = miAccount;
        mLoginJob = loginJob;
    }

    @Override
    public void next() {
        final String serviceToken = mLoginJob.getServiceToken();
        if (TextUtils.isEmpty(serviceToken)) {
            fail("");
            return;
        }
        final MiSdkManager miSdkManager = MiSdkUtils.getMiSdkManager(DkApp.get(), true);
        miSdkManager.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
            @Override
            public void onAccountGet(final Account account) {
                if (account == null) {
                    fail("");
                    return;
                }
                final boolean system = miSdkManager.isUseSystemAccount();
                final String passToken = miSdkManager.getUserData(account, "passToken");
                new WebSession(LoginSessionConfig.VALUE) {
                    private WebQueryResult<MiAccountInfo> mTokenResult;
                    private WebQueryResult<MiAccountDetail> mProfileResult;

                    @Override
                    protected void onSessionTry() throws Exception {
                        mTokenResult = new MiAccountService(this).login(serviceToken);
                        if (mTokenResult.mStatusCode == 0) {
                            mProfileResult = new MiPassportService(this).queryAccountProfile(account);
                        }
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        if (mTokenResult.mStatusCode != 0 || TextUtils.isEmpty(mTokenResult.mValue.mLoginToken)) {
                            fail(mTokenResult.mStatusMessage);
                            return;
                        }
                        MiAccountDetail detail = mProfileResult != null && mProfileResult.mValue != null
                                ? mProfileResult.mValue : new MiAccountDetail(account.name);
                        if (detail.mUserInfo.mUserSummary == null) {
                            // The passport profile carries no summary; the account keeps an empty one, as MiAccount does.
                            detail.mUserInfo.mUserSummary = new MiAccountDetail(account.name).mUserInfo.mUserSummary;
                        }
                        detail.mMiPassToken = passToken == null ? "" : passToken;
                        mMiAccount.setUnmergedData(account.name, mTokenResult.mValue.mLoginToken, detail, system);
                        mLoginJob.setState(mLoginJob.getMergeState());
                    }

                    @Override
                    protected void onSessionFailed() {
                        fail(DkApp.get().getString(R.string.general__shared__network_error));
                    }
                }.open();
            }
        });
    }

    private void fail(String cause) {
        LoginFailState state = mLoginJob.getFailState();
        state.setCause(cause == null ? "" : cause);
        mLoginJob.setState(state);
    }
}
