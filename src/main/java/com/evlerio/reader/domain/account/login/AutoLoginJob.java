/*
 * Drives an automatic login for a MiAccount as a state machine. The constructor builds every state
 * once, sharing this job and the account, and init starts at InvalidTokenState. Each state picks
 * its successor through the getters here and hands it to setState, which runs it at once. Success
 * and failure both report to the listener given to the constructor. The service token is kept here
 * so one state can store it and a later one can read it.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;

public class AutoLoginJob implements LoginMiAccountJob {

    private final InvalidTokenState mInvalidTokenState;
    private final LoginSystemState mLoginSystemState;

    private final AutoLoginMergeState mMergeState;

    /**
     * Set by GetAuthTokenState; null until a token has been fetched.
     */
    private String mServiceToken;

    private final QueryServiceTokenState mQueryDushuTokenState;
    private final QueryDkTokenState mQueryDkTokenState;

    private final LoginSuccessState mSuccessState;
    private final LoginFailState mFailState;
    private final AddMiAccountState mAddMiAccountState;
    private final GetAuthTokenState mGetAuthTokenState;
    private LoginProcessState mState;


    public AutoLoginJob(MiAccount miAccount, Account.LoginListener listener) {

        mInvalidTokenState = new InvalidTokenState(miAccount, AutoLoginJob.this);
        mLoginSystemState = new LoginSystemState(miAccount, AutoLoginJob.this);

        mMergeState = new AutoLoginMergeState(miAccount, AutoLoginJob.this);

        mQueryDushuTokenState = new QueryServiceTokenState(AutoLoginJob.this);
        mQueryDkTokenState = new QueryDkTokenState(miAccount, AutoLoginJob.this);

        mSuccessState = new LoginSuccessState(miAccount, listener);
        mFailState = new LoginFailState(miAccount, listener);

        mAddMiAccountState = new AddMiAccountState(this);
        mGetAuthTokenState = new GetAuthTokenState(this);
    }


    /**
     * Must be called after construction; no state runs until then.
     */
    public void init() {
        setState(mInvalidTokenState);
    }

    @Override
    public void setState(LoginProcessState state) {
        // next() is called synchronously, so a chain of states that finish without waiting runs as
        // nested calls inside this one, and mState ends as the last state set.
        mState = state;
        mState.next();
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
        this.mServiceToken = serviceToken;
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
