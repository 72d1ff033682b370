package com.evlerio.reader.domain.account.login;

import android.text.TextUtils;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.MiGuestAccount;
import com.evlerio.reader.domain.account.MiGuestAccountDetail;
import com.evlerio.reader.domain.account.webservice.MiGuestAccountService;
import com.evlerio.readercore.R;

/**
 * Signs the guest in with the WeChat authorization code, leaves the result with the guest account
 * as unmerged data and moves the job on to the merge state.
 */
public class LoginMiGuestState implements LoginProcessState {
    private final MiGuestAccount mAccount;
    private final String mCode;
    private final LoginJob mLoginJob;

    private LoginMiGuestState(MiGuestAccount account, String code, LoginJob loginJob) {
        mAccount = account;
        mCode = code;
        mLoginJob = loginJob;
    }

    @Override
    public void next() {
        if (TextUtils.isEmpty(mCode)) {
            fail("");
            return;
        }
        new WebSession(LoginSessionConfig.VALUE) {
            private WebQueryResult<MiGuestAccountService.GuestLoginInfo> mResult;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new MiGuestAccountService(this).login(mCode);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode != 0 || mResult.mValue == null) {
                    fail(mResult.mStatusMessage);
                    return;
                }
                MiGuestAccountService.GuestLoginInfo info = mResult.mValue;
                MiGuestAccountDetail detail = new MiGuestAccountDetail(info.mUserId);
                detail.getUser().mNickName = info.mNickName;
                detail.getUser().mIconUrl = info.mIconUrl;
                mAccount.setUnmergedData(info.mUserId, info.mToken, detail);
                mLoginJob.setState(mLoginJob.getMergeState());
            }

            @Override
            protected void onSessionFailed() {
                fail(DkApp.get().getString(R.string.general__shared__network_error));
            }
        }.open();
    }

    private void fail(String cause) {
        LoginFailState state = mLoginJob.getFailState();
        state.setCause(cause == null ? "" : cause);
        mLoginJob.setState(state);
    }

    public static class Factory {
        public LoginMiGuestState build(MiGuestAccount account, String code, LoginJob loginJob) {
            return new LoginMiGuestState(account, code, loginJob);
        }
    }
}
