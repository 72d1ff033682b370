/*
 * Gives the store repository a StoreService that attaches account cookies. patchUserInfo adds a
 * Cookie header carrying the login token whenever account info exists. getCookies first fetches
 * the login cookie if none is held, then builds the cookie string with CookieUtils.
 */
package com.evlerio.home.store;

import android.text.TextUtils;

import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.store.CookieUtils;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.ui.store.StoreRepository;
import com.evlerio.reader.ui.store.StoreService;
import com.evlerio.reader.ui.store.UIDataFactory;

class EinkStoreRepository extends StoreRepository {

    public EinkStoreRepository(int cacheSize, int bufferSize, UIDataFactory UIDataFactory) {
        super(cacheSize, bufferSize, UIDataFactory);
    }

    @Override
    protected StoreService getStoreService(WebSession webSession, BaseAccount baseAccount, int pageIndex, int itemCount) {
        return new StoreService(webSession, baseAccount, pageIndex, itemCount) {

            @Override
            protected void patchUserInfo(HttpRequest request) throws Exception {
                if (AccountManager.get().getAccountInfo() != null) {
                    addHeader(request, "Cookie",
                            EinkStoreRepository.this.concatCookiePatch(AccountManager.get().getAccountInfo()));
                }
            }

            @Override
            protected String getCookies() throws Exception {
                // The query runs only while the held cookie is empty; once a cookie is held, calls
                // go straight to generateCookie.
                if (AccountManager.get().getLoginCookie().isEmpty()) {
                    AccountManager.get().queryLoginCookie();
                }
                return CookieUtils.generateCookie();
            }
        };
    }

    /**
     * Builds the token part of the Cookie header: the token "abc" gives "token=abc;", and a null
     * or empty token gives an empty string.
     */
    protected String concatCookiePatch(LoginAccountInfo account) {
        StringBuilder cookiePatch = new StringBuilder();
        if (!TextUtils.isEmpty(account.mAccountLoginToken))
            cookiePatch.append(String.format("%s=%s;", "token", account.mAccountLoginToken));
        return cookiePatch.toString();
    }

}
