/*
 * Action data for system messages, which holds only an optional URL. It reports no content, no
 * action time and an empty sender, and syncs nothing back to JSON.
 */
package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;

import org.json.JSONException;
import org.json.JSONObject;

public class DkSystemMessageActionParams extends DkMessage.DkMessageActionParams {
    public String mUrl;

    public String getMessageFirstLevelContent() {
        return "";
    }

    public long getActionTimeInSeconds() {
        return 0;
    }

    public User getMessageSender() {
        // Each call returns a new empty User, because system messages have no sender.
        return new User();
    }

    public void syncChangesTo(JSONObject json) {
    }

    public static DkSystemMessageActionParams createFromJson(JSONObject json) throws JSONException {
        DkSystemMessageActionParams params = new DkSystemMessageActionParams();
        // optString yields an empty string when "url" is absent, so parsing never fails on a
        // missing URL.
        params.mUrl = json.optString("url");
        return params;
    }
}
