/*
 * Drives a Mi account login from a token fetcher, with no waiting view; init enters the
 * invalid-token step and each step advances through setState. The query-service-token slot is
 * filled by a QR code login step built with the fetcher. The add-account and get-auth-token slots
 * each return a new step that only forwards: add-account goes to get-auth-token, which goes to the
 * QR code step. The merge step is implicit, so it skips the top-activity checks.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;

public class MiAccountPasswordLoginJob implements LoginMiAccountJob {
    private LoginProcessState mState;

    private final LoginLocalState mLoginLocalState;

    private final MergeState mMergeState;

    private final LoginSuccessState mSuccessState;

    private final QueryDkTokenState mQueryDkTokenState;

    private final LoginFailState mFailState;

    /**
     * Holds the QR code login step, which getQueryServiceTokenState returns and the get-auth-token
     * step enters.
     */
    private final LoginProcessState mPasswordLoginState;

    private final InvalidTokenState mInvalidTokenState;

    private String mServiceToken = "";

    public MiAccountPasswordLoginJob(TokenFetcher tokenFetcher, MiAccount account, Account.LoginListener listener) {
        mInvalidTokenState = new InvalidTokenState(account, this);
        mLoginLocalState = new LoginLocalState(account, this);
        mMergeState = new MergeState(account, this, true);
        mPasswordLoginState = new MiAccountQRCodeLoginState(this, tokenFetcher);
        mSuccessState = new LoginSuccessState(account, listener);
        mQueryDkTokenState = new QueryDkTokenState(account, this);
        mFailState = new LoginFailState(account, listener);
    }

    /**
     * 开始执行
     */
    @Override
    public void init() {
        setState(mInvalidTokenState);
    }

    @Override
    public void setState(LoginProcessState state) {
        // No waiting view is managed here, so entering success or fail needs no extra handling.
        mState = state;
        mState.next();
    }

    @Override
    public LoginProcessState getLoginState() {
        return mLoginLocalState;
    }

    @Override
    public LoginProcessState getMergeState() {
        return mMergeState;
    }

    @Override
    public LoginSuccessState getSuccessState() {
        return mSuccessState;
    }

    @Override
    public LoginProcessState getQueryServiceTokenState() {
        return mPasswordLoginState;
    }

    @Override
    public LoginFailState getFailState() {
        return mFailState;
    }

    @Override
    public void setServiceToken(String serviceToken) {
        mServiceToken = serviceToken;
    }

    @Override
    public String getServiceToken() {
        return mServiceToken;
    }

    @Override
    public LoginProcessState getQueryDkTokenState() {
        return mQueryDkTokenState;
    }

    @Override
    public LoginProcessState getAddMiAccountState() {
        // A new step object is created on each call, and its next() immediately enters the
        // get-auth-token step.
        return new LoginProcessState() {
            @Override
            public void next() {
                setState(getGetAuthTokenState());
            }
        };
    }

    @Override
    public LoginProcessState getGetAuthTokenState() {
        return new LoginProcessState() {
            @Override
            public void next() {
                setState(mPasswordLoginState);
            }
        };
    }
}
