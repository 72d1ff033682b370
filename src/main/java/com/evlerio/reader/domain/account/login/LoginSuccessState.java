/*
 * Final login step that reports the account to the login listener as logged in; with a null
 * listener the step does nothing.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;

public class LoginSuccessState implements LoginProcessState {

    private final Account.LoginListener mLoginListener;
    private final Account mAccount;

    @Override
    public void next() {
        if (mLoginListener != null) {
            mLoginListener.onLoginOk(mAccount);
        }
    }

    public LoginSuccessState(Account account, Account.LoginListener loginListener) {
        mLoginListener = loginListener;
        mAccount = account;
    }
}
