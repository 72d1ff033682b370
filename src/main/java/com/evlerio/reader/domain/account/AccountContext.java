package com.evlerio.reader.domain.account;

import com.evlerio.core.database.ManagedDatabase;

/**
 * What an account may use of its manager: the two databases, the other accounts, and the
 * manager's notices of login, logoff and detail changes. AccountManager implements it.
 */
public interface AccountContext {
    void loginOk(Account account);

    void logoffOk(Account account);

    void detailChanged(Account account);

    ManagedDatabase getAccountDatabase();

    ManagedDatabase getTokenDatabase();

    String getString(int resId);

    <T extends Account> T getAccount(Class<T> type);
}
