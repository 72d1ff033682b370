/*
 * Drives a Mi account login in local account mode as a state machine. The constructor builds one
 * instance of each step, and init shows the waiting view and enters the invalid-token step. Each
 * step then moves on by calling setState with a successor taken from the getters here. The job is
 * the shared context between steps and holds the service token they exchange. The waiting view
 * stays up until the success or fail step has been entered.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;

public class LoginLocalMiAccountJob implements LoginMiAccountJob {
    private LoginProcessState mState;

    private final WaitingView mWaitingView;

    private final LoginLocalState mLoginLocalState;

    private final MergeState mMergeState;

    private final QueryServiceTokenState mQueryServiceTokenState;

    private final LoginSuccessState mSuccessState;

    private final QueryDkTokenState mQueryDkTokenState;

    private final LoginFailState mFailState;

    private final AddMiAccountState mAddMiAccountState;

    private final GetAuthTokenState mGetAuthTokenState;

    private final InvalidTokenState mInvalidTokenState;

    /**
     * Starts empty rather than null, so getServiceToken returns an empty string until some step
     * calls setServiceToken.
     */
    private String mServiceToken = "";

    public LoginLocalMiAccountJob(MiAccount account, Account.LoginListener listener, WaitingView waitingView, boolean isImplicit) {
        mInvalidTokenState = new InvalidTokenState(account, this);
        mLoginLocalState = new LoginLocalState(account, this);
        // isImplicit reaches only the merge step; the waiting view is shown and dismissed here
        // whatever its value.
        mMergeState = new MergeState(account, this, isImplicit);
        mQueryServiceTokenState = new QueryServiceTokenState(this);
        mSuccessState = new LoginSuccessState(account, listener);
        mQueryDkTokenState = new QueryDkTokenState(account, this);
        mFailState = new LoginFailState(account, listener);
        mAddMiAccountState = new AddMiAccountState(this);
        mGetAuthTokenState = new GetAuthTokenState(this);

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
        // next() runs before the dismiss check, so a step that moves on synchronously enters its
        // successor in a nested setState call before this one returns; the check then reads mState
        // as it stands afterwards.
        mState.next();

        if (mState == mSuccessState || mState == mFailState) {
            mWaitingView.dismiss();
        }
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
        return mQueryServiceTokenState;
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
