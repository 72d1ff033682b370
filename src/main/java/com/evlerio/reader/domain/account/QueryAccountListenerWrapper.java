/*
 * Adapts a query listener to the login-listener interface. On success it first tells the
 * AccountManager about the login, then reports the queried account. On error it only forwards the
 * error, and the manager is not notified.
 */
package com.evlerio.reader.domain.account;

public class QueryAccountListenerWrapper implements Account.LoginListener {
    private final AccountManager mAccountManager;
    private final AccountManager.QueryAccountListener queryAccountListener;

    QueryAccountListenerWrapper(AccountManager mAccountManager, AccountManager.QueryAccountListener queryAccountListener) {
        this.mAccountManager = mAccountManager;
        this.queryAccountListener = queryAccountListener;
    }

    @Override
    public void onLoginOk(Account account) {
        mAccountManager.notifyAccountLoginOk(account);
        queryAccountListener.onQueryAccountOk(account);
    }

    @Override
    public void onLoginError(Account account, String error) {
        queryAccountListener.onQueryAccountError(account, error);
    }
}
