/*
 * Drives a login that signs in with a phone number and a ticket token by handing out each login
 * step as a LoginProcessState bound to this job. Every getter builds a fresh state, and setState
 * stores the state and runs its next() at once, so steps chain on the caller's stack until one of
 * them waits on a callback. The service token found by the ticket step is held here for later
 * steps to read.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.login.PhoneTicketLoginCallback;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.MiAccount;

public class MiAccountPhoneTicketLoginJob implements LoginMiAccountJob {
    private final MiAccount mAccount;
    /**
     * Not final: the phone ticket state stores the token here through setServiceToken on success,
     * and it is null until then.
     */
    private String mToken;
    private final String mTicketToken;
    private final String mPhoneNumber;
    private final PhoneTicketLoginCallback mPhoneTicketLoginCallback;
    private final Account.LoginListener mListener;
    private LoginProcessState mCurrState;

    public MiAccountPhoneTicketLoginJob(MiAccount account, Account.LoginListener listener,
                                        String phoneNumber, String ticketToken,
                                        PhoneTicketLoginCallback callback) {
        mAccount = account;
        mListener = listener;
        mPhoneNumber = phoneNumber;
        mTicketToken = ticketToken;
        mPhoneTicketLoginCallback = callback;
    }

    @Override
    public void setServiceToken(String token) {
        mToken = token;
    }

    @Override
    public String getServiceToken() {
        return mToken;
    }

    /**
     * The service-token step is the phone ticket login, given the number, ticket token and
     * optional callback passed to the constructor.
     */
    @Override
    public LoginProcessState getQueryServiceTokenState() {
        return new PhoneTicketLoginState(this, mPhoneNumber, mTicketToken, mPhoneTicketLoginCallback);
    }

    @Override
    public LoginProcessState getQueryDkTokenState() {
        return new QueryDkTokenState(mAccount, this);
    }

    /**
     * Does no work of its own and moves straight on to the auth-token step, which in turn moves on
     * to the dk token query.
     */
    @Override
    public LoginProcessState getAddMiAccountState() {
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
                setState(getQueryDkTokenState());
            }
        };
    }

    /**
     * Login always starts at the invalid-token state; which step follows is decided by that state.
     */
    @Override
    public void init() {
        setState(new InvalidTokenState(mAccount, this));
    }

    /**
     * next() runs before setState returns, so a state that calls setState inside its own next()
     * nests the following step inside this call.
     */
    @Override
    public void setState(LoginProcessState state) {
        mCurrState = state;
        mCurrState.next();
    }

    @Override
    public LoginProcessState getLoginState() {
        return new LoginLocalState(mAccount, this);
    }

    @Override
    public LoginProcessState getMergeState() {
        return new MergeState(mAccount, this, true);
    }

    @Override
    public LoginSuccessState getSuccessState() {
        return new LoginSuccessState(mAccount, mListener);
    }

    @Override
    public LoginFailState getFailState() {
        return new LoginFailState(mAccount, mListener);
    }
}
