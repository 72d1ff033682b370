package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params for message action 14 (a reply to the user's feed): the feed's kind (DkFeed.FEED_TYPE_*),
 * the feed and the reply.
 */
public class DkFeedReplyMessageActionParams extends DkMessage.DkMessageActionParams {
    public final int mFeedType;
    public final String mFeedId;
    public final String mFeedContent;
    public final User mReplyPublisher;
    public final String mReplyContent;
    public final long mReplyTime;

    public DkFeedReplyMessageActionParams(JSONObject ja) throws JSONException {
        mFeedType = ja.optInt("feed_type");
        mFeedId = ja.getString("feed_id");
        mFeedContent = ja.optString("feed_content");
        User user = new User();
        user.mUserId = ja.optString("reply_user_id");
        user.mNickName = ja.optString("reply_alias");
        user.mIconUrl = ja.optString("reply_user_icon");
        user.mIsVip = false;
        mReplyPublisher = user;
        mReplyContent = ja.optString("reply_content");
        mReplyTime = ja.optLong("reply_time");
    }

    @Override
    public User getMessageSender() {
        return mReplyPublisher;
    }

    @Override
    public String getMessageFirstLevelContent() {
        return mReplyContent;
    }

    @Override
    public long getActionTimeInSeconds() {
        return mReplyTime;
    }

    @Override
    public void syncChangesTo(JSONObject ja) {
        try {
            ja.put("reply_alias", mReplyPublisher.mNickName);
            ja.put("reply_user_icon", mReplyPublisher.mIconUrl);
        } catch (JSONException e) {
            // the keys are fixed and the values plain
        }
    }
}
