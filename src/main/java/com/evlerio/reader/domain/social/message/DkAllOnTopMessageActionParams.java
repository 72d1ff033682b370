/*
 * Turns the JSON of an on-top message into action parameters. createFromJson copies the poster's
 * details, the target object id, the title, the content and the time into one DkCommentAllOnTop,
 * and the overridden getters read their answers back from it.
 */
package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkCommentAllOnTop;

import org.json.JSONException;
import org.json.JSONObject;

public class DkAllOnTopMessageActionParams extends DkMessage.DkMessageActionParams {

    public DkCommentAllOnTop mOnTop;

    /**
     * All six keys are read with getString or getLong: user_nick, user_icon, object_id, title,
     * content and time. If any of them is missing, a JSONException is thrown and no instance is
     * returned.
     */
    public static DkAllOnTopMessageActionParams createFromJson(JSONObject ja) throws JSONException {
        DkAllOnTopMessageActionParams instance = new DkAllOnTopMessageActionParams();

        DkCommentAllOnTop onTop = new DkCommentAllOnTop();
        onTop.mUser.mUserId = "800383";
        onTop.mUser.mNickName = ja.getString("user_nick");
        onTop.mUser.mIconUrl = ja.getString("user_icon");
        onTop.mObjectId = ja.getString("object_id");
        onTop.mTitle = ja.getString("title");
        onTop.mContent = ja.getString("content");
        onTop.mPublishTimeInSeconds = ja.getLong("time");

        instance.mOnTop = onTop;

        return instance;
    }

    @Override
    public void syncChangesTo(JSONObject ja) {

    }

    /**
     * mOnTop is assigned only in createFromJson, so the getters need an instance built that way.
     */
    @Override
    public User getMessageSender() {
        return mOnTop.mUser;
    }

    @Override
    public String getMessageFirstLevelContent() {
        return mOnTop.mContent;
    }

    @Override
    public long getActionTimeInSeconds() {
        return mOnTop.mPublishTimeInSeconds;
    }
}
