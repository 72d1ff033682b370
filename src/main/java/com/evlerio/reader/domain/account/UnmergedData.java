/*
 * Immutable holder for the name, token and account detail of data not yet merged, which can also
 * produce login cookies from those values.
 */
package com.evlerio.reader.domain.account;

import java.util.Map;

public class UnmergedData<T extends AccountDetail> {

    private final String mName;
    private final String mToken;
    private final T mAccountDetail;

    public UnmergedData(String name, String token, T accountDetail) {
        mName = name;
        mToken = token;
        mAccountDetail = accountDetail;
    }

    /**
     * Passes the name along with the token, whereas getLoginCookie passes null in its place.
     */
    public Map<String, String> getJsLoginCookie() {
        return MiAccount.loginCookie(mName, mToken);
    }

    public String getName() {
        return mName;
    }

    public String getToken() {
        return mToken;
    }

    public T getAccountDetail() {
        return mAccountDetail;
    }

    public Map<String, String> getLoginCookie() {
        return MiAccount.loginCookie(null, mToken);
    }
}
