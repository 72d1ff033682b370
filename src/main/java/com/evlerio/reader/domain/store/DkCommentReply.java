/*
 * Single reply to a comment, either created empty for manual filling or parsed from a JSON object.
 * Its publish time is kept private behind a getter and setter.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;

import org.json.JSONException;
import org.json.JSONObject;

public class DkCommentReply {
    public final User mUser = new User();
    public String mContent = null;
    private long mPublishTimeInSeconds = 0L;//精确到秒
    public String mReplyId = null;
    public String mReplyTo = null;
    public String mDeviceType = null;

    public DkCommentReply() {
    }

    /**
     * user_id, nick_name, content, reply_id and device_type are required, and a missing one throws
     * JSONException. user_icon falls back to an empty string and reply_to to null.
     */
    public DkCommentReply(JSONObject jsonReply) throws JSONException {
        mUser.mUserId = jsonReply.getString("user_id");
        mUser.mNickName = jsonReply.getString("nick_name");
        mUser.mIconUrl = jsonReply.optString("user_icon");
        mContent = jsonReply.getString("content");
        // 28800秒 = 8小时，UTC转东八区
        setPublishTimeInSeconds(jsonReply.optLong("publish_utc_time",System.currentTimeMillis()/1000) + 28800L);
        mReplyId = jsonReply.getString("reply_id");
        mReplyTo = jsonReply.optString("reply_to", null);
        mDeviceType = jsonReply.getString("device_type");
    }

    public long getPublishTimeInSeconds() {
        return mPublishTimeInSeconds;
    }

    public void setPublishTimeInSeconds(long publishTimeInSeconds) {
        mPublishTimeInSeconds = publishTimeInSeconds;
    }
}
