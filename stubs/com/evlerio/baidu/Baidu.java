// Stand-in for the net-disc OAuth SDK: signs in to the net disc and keeps the access token.
// The OAuth server here is the app's configured web server (the web API stand-in, reached through
// the server_config_url setting): GET <web root>/oauth/2.0/authorize?response_type=token&
// client_id=<key>&scope=<scopes> answers {access_token, expires_in, scope} or {error,
// error_description}. The token is kept in the app's preferences until it expires or is cleared.
package com.evlerio.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.home.domain.store.HomeServerUriConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Baidu {
    private static final String PREFS = "baidu_oauth";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES = "expires_at";

    private final String mClientId;
    private final SharedPreferences mPrefs;

    public Baidu(String clientId, Context context) {
        mClientId = clientId;
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored token, or "" when there is none or it expired.
     */
    public String getAccessToken() {
        long expiresAt = mPrefs.getLong(KEY_EXPIRES, 0);
        if (expiresAt > 0 && System.currentTimeMillis() > expiresAt) {
            clearAccessToken();
            return "";
        }
        return mPrefs.getString(KEY_TOKEN, "");
    }

    public void clearAccessToken() {
        mPrefs.edit().remove(KEY_TOKEN).remove(KEY_EXPIRES).apply();
    }

    /**
     * Gets a token for the scopes (again when forceLogin is set or none is stored) and reports it
     * to the listener, from a background thread.
     */
    public void authorize(Activity activity, final String[] scopes, final boolean forceLogin, boolean confirmLogin,
                          final BaiduDialog.BaiduDialogListener listener) {
        final String stored = getAccessToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!forceLogin && !TextUtils.isEmpty(stored)) {
                    Bundle values = new Bundle();
                    values.putString(KEY_TOKEN, stored);
                    listener.onComplete(values);
                    return;
                }
                String url = null;
                try {
                    url = HomeServerUriConfig.get().getWebRootUrl() + "/oauth/2.0/authorize?response_type=token&client_id="
                            + URLEncoder.encode(mClientId, "UTF-8") + "&scope=" + URLEncoder.encode(TextUtils.join(",", scopes), "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while (in != null && (n = in.read(chunk)) > 0) {
                        buffer.write(chunk, 0, n);
                    }
                    if (in != null) {
                        in.close();
                    }
                    connection.disconnect();
                    JSONObject json = new JSONObject(buffer.toString("UTF-8"));
                    if (json.has("error")) {
                        listener.onBaiduException(new BaiduException(json.optString("error_description", json.optString("error")), code));
                        return;
                    }
                    String token = json.optString(KEY_TOKEN);
                    if (TextUtils.isEmpty(token)) {
                        listener.onBaiduException(new BaiduException("no access token", code));
                        return;
                    }
                    long expiresIn = json.optLong("expires_in", 0);
                    mPrefs.edit().putString(KEY_TOKEN, token)
                            .putLong(KEY_EXPIRES, expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : 0).apply();
                    Bundle values = new Bundle();
                    values.putString(KEY_TOKEN, token);
                    values.putString("expires_in", Long.toString(expiresIn));
                    values.putString("scope", json.optString("scope"));
                    listener.onComplete(values);
                } catch (Exception e) {
                    listener.onError(new BaiduDialogError(String.valueOf(e.getMessage()), -1, url));
                }
            }
        }, "net-disc-oauth").start();
    }
}
