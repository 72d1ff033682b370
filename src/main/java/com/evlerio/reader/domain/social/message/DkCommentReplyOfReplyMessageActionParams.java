package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkCommentReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params for message action 10 (a reply to the user's reply under a review): the review, the
 * user's reply and the reply to it.
 */
public class DkCommentReplyOfReplyMessageActionParams extends DkCommentReplyMessageActionParams {
    public DkCommentReply mReplyOfReply;

    public static DkCommentReplyOfReplyMessageActionParams createFromJson(JSONObject ja) throws JSONException {
        DkCommentReplyOfReplyMessageActionParams params = new DkCommentReplyOfReplyMessageActionParams();
        fill(params, ja);
        DkCommentReply replyOfReply = new DkCommentReply();
        replyOfReply.mUser.mUserId = ja.optString("re_reply_user_id");
        replyOfReply.mUser.mNickName = ja.optString("re_reply_alias");
        replyOfReply.mUser.mIconUrl = ja.optString("re_reply_user_icon");
        replyOfReply.mContent = ja.optString("re_reply_content");
        replyOfReply.mReplyId = ja.optString("re_reply_id");
        replyOfReply.setPublishTimeInSeconds(ja.optLong("re_reply_time", ja.optLong("time")));
        params.mReplyOfReply = replyOfReply;
        return params;
    }

    @Override
    public User getMessageSender() {
        return mReplyOfReply.mUser;
    }

    @Override
    public String getMessageFirstLevelContent() {
        return mReplyOfReply.mContent;
    }

    @Override
    public long getActionTimeInSeconds() {
        return mReplyOfReply.getPublishTimeInSeconds();
    }
}
