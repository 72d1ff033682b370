/*
 * Holds a QTSDK user token, converting it to and from JSON text and to the SDK's UserToken type.
 * toString writes the same keys that valueOf reads, so a token with all fields set survives the
 * round trip.
 */
package com.evlerio.reader.abk;

import android.text.TextUtils;

import fm.qingting.qtsdk.entity.UserToken;

import org.json.JSONException;
import org.json.JSONObject;

public class QingtingToken {
    public final String accessToken;
    public final String refreshToken;
    public final String userId;
    public final int expireTime;

    public QingtingToken(String accessToken, String refreshToken, int expireTime,
                         String userId) {
        super();
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.userId = userId;
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        // A JSONException is swallowed, leaving whatever keys were already written. A null field
        // drops its key, so valueOf of that text returns null when userId was null.
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", accessToken);
            json.put("refresh_token", refreshToken);
            json.put("expire", expireTime);
            json.put("qt_user_id", userId);
        } catch (JSONException e) {
        }

        return json.toString();
    }

    public static QingtingToken valueOf(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);

            // Missing token fields become "", and a missing expire becomes 0, but a missing
            // qt_user_id makes getString throw, so the whole result is null.
            return new QingtingToken(
                    jsonObject.optString("access_token"),
                    jsonObject.optString("refresh_token"),
                    jsonObject.optInt("expire"),
                    jsonObject.getString("qt_user_id"));
        } catch (JSONException e) {
            return null;
        }
    }

    public UserToken toQingtingSdkToken() {
        UserToken userToken = new UserToken();
        userToken.setAccessToken(accessToken);
        userToken.setRefreshToken(refreshToken);
        // expireTime is handed to the SDK as the expires-in value.
        userToken.setExpiresIn(expireTime);
        userToken.setUserId(userId);
        return userToken;
    }
}
