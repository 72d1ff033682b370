/*
 * Runs a login whose service token comes from a TokenFetcher and lets the caller cancel it part
 * way. All states are built once in the constructor and the getters return those same objects, so
 * cancel() can tell where the job stands by comparing identity. setState runs each state's next()
 * at once. After cancel() every requested state change is replaced by the fail state, so a fetch
 * that reports late still ends the job in failure.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;

public class MiAccountQRCodeLoginJob implements LoginMiAccountJob {
    private final InvalidTokenState mInvalidTokenState;
    private final LoginLocalState mLoginLocalState;
    private final MiAccountQRCodeLoginState mMiAccountQRCodeLoginState;
    private final MergeState mMergeState;
    private final LoginSuccessState mSuccessState;
    private final QueryDkTokenState mQueryDkTokenState;
    private final LoginFailState mFailState;
    private LoginProcessState mState;
    /**
     * Starts as an empty string rather than null, until the token state stores the fetched token.
     */
    private String mServiceToken = "";
    /**
     * Set only by cancel() and never cleared, so a cancelled job stays cancelled for its whole
     * life.
     */
    private boolean mCancelled = false;

    public MiAccountQRCodeLoginJob(MiAccount account, Account.LoginListener listener, TokenFetcher fetcher) {
        mInvalidTokenState = new InvalidTokenState(account, this);
        mLoginLocalState = new LoginLocalState(account, this);
        mMiAccountQRCodeLoginState = new MiAccountQRCodeLoginState(this, fetcher);
        mMergeState = new MergeState(account, this, true);
        mSuccessState = new LoginSuccessState(account, listener);
        mQueryDkTokenState = new QueryDkTokenState(account, this);
        mFailState = new LoginFailState(account, listener);
    }

    @Override
    public void init() {
        setState(mInvalidTokenState);
    }

    @Override
    public void setState(LoginProcessState state) {
        // Once cancelled, the requested state is dropped and the fail state is run in its place.
        if (mCancelled) {
            mState = mFailState;
            mState.next();
        } else {
            mState = state;
            mState.next();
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
        return mMiAccountQRCodeLoginState;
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
        return new LoginProcessState() {
            @Override
            public void next() {
                setState(getGetAuthTokenState());
            }
        };
    }

    /**
     * Unlike the phone ticket job, the auth-token step here leads back to fetching a token, not to
     * the dk token query, so both the add-account and auth-token paths end at the fetcher.
     */
    @Override
    public LoginProcessState getGetAuthTokenState() {
        return new LoginProcessState() {
            @Override
            public void next() {
                setState(mMiAccountQRCodeLoginState);
            }
        };
    }

    public void cancel() {
        // Nothing to do if already cancelled or if the job already sits in the success or fail
        // state; the identity checks hold because the getters always return the same instances.
        if (mCancelled || mState == mSuccessState || mState == mFailState) {
            return;
        }
        mCancelled = true;
        // Only while waiting on the fetcher does the fetch itself need stopping; that cancel moves
        // the job to the fail state, which the flag set above would force anyway.
        if (mState == mMiAccountQRCodeLoginState) {
            mMiAccountQRCodeLoginState.cancel();
        }
    }
}
