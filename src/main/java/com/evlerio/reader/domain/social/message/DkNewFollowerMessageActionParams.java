/*
 * Holds the action data of a new-follower message, which is just the user who followed.
 * createFromJson reads that user from JSON, and syncChangesTo writes the nickname and icon back
 * into a JSON object.
 */
package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;

import org.json.JSONException;
import org.json.JSONObject;

public class DkNewFollowerMessageActionParams extends DkMessage.DkMessageActionParams {
    public final User mSourceUser = new User();

    public DkNewFollowerMessageActionParams(final User sourceUser) {
        // mSourceUser is its own User instance, created together with this object, and User.copy
        // fills it from sourceUser.
        User.copy(sourceUser, this.mSourceUser);
    }

    public String getMessageFirstLevelContent() {
        return "";
    }

    public long getActionTimeInSeconds() {
        // Zero means no action time is kept for this message kind.
        return 0;
    }

    public User getMessageSender() {
        return this.mSourceUser;
    }

    /**
     * Only the nickname and icon are written; user_id is not written back. A JSONException from
     * put is swallowed, so the method never throws.
     */
    public void syncChangesTo(final JSONObject json) {
        try {
            json.put("user_nick_name", this.mSourceUser.mNickName);
            json.put("user_icon", this.mSourceUser.mIconUrl);
        } catch (JSONException ignored) {
        }
    }

    public static DkNewFollowerMessageActionParams createFromJson(JSONObject json) throws JSONException {
        User sourceUser = new User();
        // getString throws JSONException when user_id is missing, which makes the whole parse
        // fail; nickname and icon are optional.
        sourceUser.mUserId = json.getString("user_id");
        sourceUser.mNickName = json.optString("user_nick_name");
        sourceUser.mIconUrl = json.optString("user_icon");
        return new DkNewFollowerMessageActionParams(sourceUser);
    }
}
