/*
 * Implements AccountEngine by forwarding each call to the DkAccountManager singleton and relaying
 * its callbacks to the caller's listener. The query and relogin relays call the caller's listener
 * without a null check, so callers must pass one. Logout accepts a null listener and maps the
 * ResultResponse success or failure onto onLogout or onFail.
 */
package com.evlerio.home.domain.account;

import android.os.Bundle;

import com.evlerio.login.ReloginListener;
import com.evlerio.login.ResultResponse;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.LoginCookie;

public class AccountEngineImpl implements AccountEngine {

    @Override
    public void queryAccountInfoAsAccountUuid(String accountUuid, boolean asy, final QueryAccountListener accountListener) {
        // The asy flag is passed as DkAccountManager's cacheOnly argument. Success and error are
        // relayed unchanged.
        DkAccountManager.get().queryAccountInfoAsAccountUuid(accountUuid, asy, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(LoginAccountInfo loginAccountInfo) {
                accountListener.onQueryAccountOk(loginAccountInfo);
            }

            @Override
            public void onQueryAccountError(String errorMsg) {
                accountListener.onQueryAccountError(errorMsg);
            }
        });
    }

    @Override
    public void queryLoginCookie(final QueryLoginCookieListener cookieListener) {
        DkAccountManager.get().queryLoginCookie(new QueryLoginCookieListener() {
            @Override
            public void onQueryLoginCookieOk(LoginCookie cookie) {
                cookieListener.onQueryLoginCookieOk(cookie);
            }

            @Override
            public void onQueryLoginCookieError(String errorMsg) {
                cookieListener.onQueryLoginCookieError(errorMsg);
            }
        });
    }

    @Override
    public void logoutCurrentAccount(final LogoutListener listener) {
        // Logout reports through a ResultResponse. Its Bundle, error code and message are dropped,
        // so the listener only learns whether logout worked.
        DkAccountManager.get().logoutCurrentAccount(new ResultResponse() {
            @Override
            public void onSuccess(Bundle result) {
                if (listener != null) {
                    listener.onLogout();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onFail();
                }
            }
        });

    }

    @Override
    public void reloginAccount(String uuid, final ReloginListener listener) {
        // Login results and error codes pass straight through. A null listener would throw inside
        // the relay.
        DkAccountManager.get().reloginAccount(uuid, new ReloginListener() {
            @Override
            public void onLoginOk(LoginAccountInfo loginAccountInfo) {
                listener.onLoginOk(loginAccountInfo);
            }

            @Override
            public void onLoginError(int errorCode, String errorMsg) {
                listener.onLoginError(errorCode, errorMsg);
            }
        });
    }

}
