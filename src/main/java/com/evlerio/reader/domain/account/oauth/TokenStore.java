package com.evlerio.reader.domain.account.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The access tokens of the third-party services (weibo, evernote, yinxiang) the user bound, kept
 * in the app's private preferences.
 */
public class TokenStore {
    private static final String PREFS = "third_oauth_tokens";
    private static final TokenStore sInstance = new TokenStore();

    public interface OnAccessTokenUnbindListener {
        void onOk();

        void onFailed(String msg);
    }

    private TokenStore() {
    }

    public static TokenStore getInstance() {
        return sInstance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void bindAccessToken(Context context, String name, String token, String userName) {
        prefs(context).edit()
                .putString(name + ".token", token)
                .putString(name + ".user", userName)
                .apply();
    }

    public boolean isBindAccessToken(Context context, String name) {
        return !TextUtils.isEmpty(prefs(context).getString(name + ".token", null));
    }

    public String getAccessToken(Context context, String name) {
        return prefs(context).getString(name + ".token", "");
    }

    public String getUserName(Context context, String name) {
        return prefs(context).getString(name + ".user", "");
    }

    public boolean hasLoginEvernote(Context context) {
        return isBindAccessToken(context, "evernote") || isBindAccessToken(context, "yinxiang");
    }

    /**
     * Whether the binding is kept with the account on the server too; the bindings here live on
     * this device only.
     */
    public boolean canAccessTokenSyncToCloud(String name) {
        return false;
    }

    public void unbindAccessToken(Context context, String name, OnAccessTokenUnbindListener listener) {
        prefs(context).edit().remove(name + ".token").remove(name + ".user").apply();
        if (listener != null) {
            listener.onOk();
        }
    }
}
