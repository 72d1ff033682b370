/*
 * Drives a Mi account login in system account mode, with the same step sequence as the local-mode
 * job. The constructor builds every step once, and init shows the waiting view and enters the
 * invalid-token step. Steps advance by passing a successor from the getters here to setState. The
 * waiting view is dismissed once the success or fail step is entered.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;

public class LoginSystemMiAccountJob implements LoginMiAccountJob {
    private LoginProcessState mState;

    private final WaitingView mWaitingView;

    private final LoginSystemState mLoginSystemState;

    private final MergeState mMergeState;

    /**
     * Holds the query-service-token step returned by getQueryServiceTokenState.
     */
    private final QueryServiceTokenState mQueryDushuTokenState;

    private final LoginSuccessState mSuccessState;

    private final QueryDkTokenState mQueryDkTokenState;

    private final LoginFailState mFailState;

    private final AddMiAccountState mAddMiAccountState;

    private final GetAuthTokenState mGetAuthTokenState;

    private final InvalidTokenState mInvalidTokenState;

    /**
     * Initially null, so getServiceToken returns null until setServiceToken is called. volatile
     * makes a write on one thread visible to later reads on another.
     */
    private volatile String mServiceToken;

    public LoginSystemMiAccountJob(MiAccount account, Account.LoginListener listener, WaitingView waitingView) {
        mInvalidTokenState = new InvalidTokenState(account, this);
        mLoginSystemState = new LoginSystemState(account, this);
        mQueryDushuTokenState = new QueryServiceTokenState(this);
        mQueryDkTokenState = new QueryDkTokenState(account, this);
        // Uses the two-argument merge constructor, so the merge step runs non-implicit and
        // requires a top activity that has a reader feature.
        mMergeState = new MergeState(account, this);
        mAddMiAccountState = new AddMiAccountState(this);
        mGetAuthTokenState = new GetAuthTokenState(this);
        mSuccessState = new LoginSuccessState(account, listener);
        mFailState = new LoginFailState(account, listener);

        mWaitingView = waitingView;
    }

    /**
     * 开始执行
     */
    @Override
    public void init() {
        mWaitingView.show();
        setState(mInvalidTokenState);
    }

    @Override
    public void setState(LoginProcessState state) {
        mState = state;
        // Entering a step runs it at once; the dismiss check below compares whatever mState holds
        // after next() returns.
        mState.next();

        if (mState == mSuccessState || mState == mFailState) {
            mWaitingView.dismiss();
        }
    }

    @Override
    public LoginProcessState getLoginState() {
        return mLoginSystemState;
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
        return mQueryDushuTokenState;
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
        return mAddMiAccountState;
    }

    @Override
    public LoginProcessState getGetAuthTokenState() {
        return mGetAuthTokenState;
    }
}
