/*
 * Account operations: query by uuid, query the login cookie, log out and relogin. Each reports its
 * result asynchronously through a listener.
 */
package com.evlerio.home.domain.account;

import com.evlerio.login.ReloginListener;

public interface AccountEngine {
    void queryAccountInfoAsAccountUuid(String accountUuid, boolean asy, QueryAccountListener accountListener);

    void queryLoginCookie(QueryLoginCookieListener cookieListener);

    void logoutCurrentAccount(LogoutListener listener);

    void reloginAccount(String uuid, ReloginListener listener);

    public interface LogoutListener {

        void onLogout();

        void onFail();
    }
}
