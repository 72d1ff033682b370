/*
 * Runs a guest account login as a state machine. init enters the guest login step, which its
 * factory builds from the account and nonce. Later steps move on through setState using the merge,
 * success and fail steps exposed here. The implicit flag hides all waiting UI and is also passed
 * to the merge step.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiGuestAccount;

/**
 * 游客账号登录状态机
 *
 */
public class LoginMiGuestJob implements LoginJob {
    private LoginProcessState mState;
    private final MergeState mMergeState;
    private final LoginMiGuestState mLoginState;
    private final LoginSuccessState mSuccessState;
    private final LoginFailState mFailState;
    private final WaitingView mWaitingView;
    /**
     * When true, the waiting view is never shown or dismissed, so the login runs without UI
     * feedback.
     */
    private final boolean isImplicit;

    public LoginMiGuestJob(MiGuestAccount guestAccount, String nonce, Account.LoginListener listener, WaitingView waitingView) {
        this(guestAccount, nonce, listener, waitingView, false);
    }

    public LoginMiGuestJob(MiGuestAccount miGuestAccount, String nonce, Account.LoginListener listener,
                           WaitingView waitingView, boolean isImplicit) {
        mMergeState = new MergeState(miGuestAccount, this, isImplicit);
        mLoginState = new LoginMiGuestState.Factory().build(miGuestAccount, nonce, this);
        mSuccessState = new LoginSuccessState(miGuestAccount, listener);
        mFailState = new LoginFailState(miGuestAccount, listener);
        mWaitingView = waitingView;

        this.isImplicit = isImplicit;
    }

    /**
     * 开始执行
     */
    @Override
    public void init() {
        if (!isImplicit) {
            mWaitingView.show();
        }
        setState(mLoginState);
    }

    @Override
    public void setState(LoginProcessState state) {
        mState = state;
        mState.next();

        // Dismissal happens only on entering success or fail, and it is checked after next() has
        // returned.
        if (mState == mSuccessState || mState == mFailState) {
            if (!isImplicit) {
                mWaitingView.dismiss();
            }
        }
    }

    @Override
    public LoginProcessState getLoginState() {
        // This job has no separate login step, so callers asking for one get null.
        return null;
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
    public LoginFailState getFailState() {
        return mFailState;
    }
}
