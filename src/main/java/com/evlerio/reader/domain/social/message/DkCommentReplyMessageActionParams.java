package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.CommentBook;
import com.evlerio.reader.domain.store.DkCommentReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params for message action 5 (a reply to the user's book review): the review and the reply.
 */
public class DkCommentReplyMessageActionParams extends DkMessage.DkMessageActionParams {
    public CommentBook mComment;
    public DkCommentReply mReply;

    protected static void fill(DkCommentReplyMessageActionParams params, JSONObject ja) throws JSONException {
        CommentBook comment = new CommentBook();
        comment.mBookUuid = ja.getString("book_id");
        comment.mTitle = ja.optString("book_title");
        comment.mContent = ja.optString("comment_content");
        params.mComment = comment;
        DkCommentReply reply = new DkCommentReply();
        reply.mUser.mUserId = ja.getString("user_id");
        reply.mUser.mNickName = ja.optString("user_nick");
        reply.mUser.mIconUrl = ja.optString("user_icon");
        reply.mContent = ja.optString("content");
        reply.mReplyId = ja.optString("reply_id");
        reply.setPublishTimeInSeconds(ja.optLong("time"));
        params.mReply = reply;
    }

    public static DkCommentReplyMessageActionParams createFromJson(JSONObject ja) throws JSONException {
        DkCommentReplyMessageActionParams params = new DkCommentReplyMessageActionParams();
        fill(params, ja);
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
        return mReply.getPublishTimeInSeconds();
    }

    @Override
    public void syncChangesTo(JSONObject parentMessage) {
        try {
            parentMessage.put("user_nick", mReply.mUser.mNickName);
            parentMessage.put("user_icon", mReply.mUser.mIconUrl);
        } catch (JSONException e) {
            // the keys are fixed and the values plain
        }
    }
}
