/*
 * Ends a login by reporting the stored cause and the account to the listener, if one was given.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.domain.account.Account;

/**
 * 登录失败状态：将失败原因通知给登录监听者
 */
public class LoginFailState implements LoginProcessState {

    private final Account mAccount;
    /**
     * Starts empty and keeps its last value, since AutoLoginJob reuses one instance for every
     * failure.
     */
    private String mCause = "";
    private final Account.LoginListener mLoginListener;

    public LoginFailState(Account account, Account.LoginListener loginListener) {
        mLoginListener = loginListener;
        mAccount = account;
    }

    public void setCause(String cause){
        mCause = cause;
    }

    @Override
    public void next() {
        if (mLoginListener != null) {
            mLoginListener.onLoginError(mAccount, mCause);
        }
    }

}
