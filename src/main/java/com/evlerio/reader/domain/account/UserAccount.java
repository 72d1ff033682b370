/*
 * Abstract account type that adds user info, unmerged-data handling, a QingtingToken and signature
 * changes to Account. It also provides a static helper that builds a login cookie map.
 */
package com.evlerio.reader.domain.account;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.reader.abk.QingtingToken;
import com.evlerio.reader.domain.social.user.UserInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class UserAccount extends Account {

    public UserAccount(AccountContext context) {
        super(context);
    }

    public abstract UserInfo getUserInfo();

    public abstract UnmergedData getUnmergedAccount();

    public abstract void notifyMergedOk();

    public abstract void clearUnmergedData();

    public abstract QingtingToken getQingtingToken();

    public abstract void setQingtingToken(QingtingToken qingtingToken);

    public abstract void changeSignature(Context activityContext, String newSignature,
                                         MiAccount.AccountActionListener listener);

    /**
     * Empty or null values are left out rather than stored: loginCookie(null, "abc") returns
     * {token=abc}, and two empty arguments give an empty map. A new HashMap is built on each call,
     * so callers may modify it.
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
