package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkCommentAllReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params for message action 17 (a reply to any of the user's posts): the reply and what it refers
 * to.
 */
public class DkAllReplyMessageActionParams extends DkMessage.DkMessageActionParams {
    public DkCommentAllReply mReply;

    protected static DkCommentAllReply parseReply(JSONObject ja) throws JSONException {
        DkCommentAllReply reply = new DkCommentAllReply();
        reply.mUser.mUserId = ja.getString("user_id");
        reply.mUser.mNickName = ja.optString("user_nick");
        reply.mUser.mIconUrl = ja.optString("user_icon");
        reply.mContent = ja.optString("content");
        reply.mReplyType = ja.optInt("type", 2);
        reply.mObjectId = ja.getString("object_id");
        reply.mRefComment = ja.optString("ref");
        reply.mPublishTimeInSeconds = ja.optLong("time");
        return reply;
    }

    public static DkAllReplyMessageActionParams createFromJson(JSONObject ja) throws JSONException {
        DkAllReplyMessageActionParams params = new DkAllReplyMessageActionParams();
        params.mReply = parseReply(ja);
        return params;
    }

    @Override
    public User getMessageSender() {
        return mReply.mUser;
    }

    @Override
    public String getMessageFirstLevelContent() {
        return mReply.mContent;
    }

    @Override
    public long getActionTimeInSeconds() {
        return mReply.mPublishTimeInSeconds;
    }

    @Override
    public void syncChangesTo(JSONObject parentMessage) {
    }
}
