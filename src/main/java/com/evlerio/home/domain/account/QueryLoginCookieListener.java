/*
 * Receives the result of a login cookie query: the cookie or an error message.
 */
package com.evlerio.home.domain.account;

import com.evlerio.reader.services.LoginCookie;

public interface QueryLoginCookieListener {
    void onQueryLoginCookieOk(LoginCookie cookie);
    void onQueryLoginCookieError(String errorMsg);
}
