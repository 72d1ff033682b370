package com.evlerio.reader.domain.account;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The account as both processes see it: the reader's accounts extend it through Account, and
 * the home process builds one from the LoginAccountInfo it received.
 */
public abstract class BaseAccount {

    public abstract boolean isEmpty();

    public abstract Map<String, String> getLoginCookie();

    public abstract String getAccountUuid();

    public abstract AccountType getAccountType();

    public abstract String getLoginName();

    public abstract AccountDetail getAccountDetail();

    public abstract String getLoginToken();

    /**
     * Null or empty values are left out; each call returns a new map.
     */
    public static Map<String, String> loginCookie(String userId, String token) {
        HashMap<String, String> cookie = new HashMap<>();
        if (!TextUtils.isEmpty(userId)) {
            cookie.put("user_id", userId);
        }
        if (!TextUtils.isEmpty(token)) {
            cookie.put("token", token);
        }
        return cookie;
    }
}
