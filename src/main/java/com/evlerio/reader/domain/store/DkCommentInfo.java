/*
 * Comment on a book with vote counts, score, author and an array of replies, normally built from a
 * server JSON object by createFromJSON. voteAsLiked uses mVoted so that a like is counted only
 * once, while updateVoteCount overwrites both counts and leaves mVoted alone. copy transfers every
 * field from one instance into another. It fills the destination's own author through User.copy
 * but shares the reply array.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.ui.general.ReaderUi;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkCommentInfo {
    public int mUseful = 0;
    public int mUseless = 0;
    public String mTitle = "";
    /**
     * Final, so the author is filled in place by copy and createFromJSON instead of being
     * replaced.
     */
    public final User mUser = new User();
    public String mCommentId = "";
    public String mContent = "";
    public int mReplyCount = 0;
    public int mScore = 0;
    public String mDeviceType = "";
    /**
     * Starts as an empty array rather than null, so a comment without parsed replies can still be
     * iterated.
     */
    public DkCommentReply[] mCommentReplies = new DkCommentReply[0];
    public boolean mVoted = false;
    private long mPublishTimeInSeconds = 0L;//精确到秒

    public long getPublishTimeInSeconds() {
        return mPublishTimeInSeconds;
    }

    public void setPublishTimeInSeconds(long publishTimeInSeconds) {
        mPublishTimeInSeconds = publishTimeInSeconds;
    }

    public void updateVoteCount(int useful, int useless) {
        mUseful = useful;
        mUseless = useless;
    }

    /**
     * Increments useful only on the first call. Starting from voted false and useful 5, it becomes
     * true and 6, and a second call leaves 6. A comment parsed with voted true is never
     * incremented here.
     */
    public void voteAsLiked() {
        if (!mVoted) {
            mVoted = true;
            ++mUseful;
        }
    }

    public static void copy(DkCommentInfo src, DkCommentInfo dest) {
        dest.mUseful = src.mUseful;
        dest.mUseless = src.mUseless;
        dest.mTitle = src.mTitle;
        User.copy(src.mUser, dest.mUser);
        dest.mCommentId = src.mCommentId;
        dest.mContent = src.mContent;
        dest.mReplyCount = src.mReplyCount;
        dest.mScore = src.mScore;
        dest.mDeviceType = src.mDeviceType;
        // Only the array reference is copied, so both comments see the same DkCommentReply
        // objects.
        dest.mCommentReplies = src.mCommentReplies;
        dest.mVoted = src.mVoted;
        dest.mPublishTimeInSeconds = src.mPublishTimeInSeconds;
    }

    /**
     * Keys read with get* must be present with the right type or a JSONException is thrown. These
     * are useful, useless, title, user_id, nick_name, comment_id, content, score and device_type.
     * voted and reply_count are read with opt* and default to false and 0.
     */
    public static DkCommentInfo createFromJSON(JSONObject jsonComment) throws Exception{
        DkCommentInfo comment = new DkCommentInfo();
        // 28800秒 = 8小时，UTC转东八区
        comment.setPublishTimeInSeconds(jsonComment.optLong("publish_utc_time",System.currentTimeMillis()/1000)+ 28800L);
        comment.mUseful = jsonComment.getInt("useful");
        comment.mUseless = jsonComment.getInt("useless");
        // Title and content pass through ReaderUi.decodeComparison, while reply content below is
        // stored exactly as read.
        comment.mTitle = ReaderUi.decodeComparison(jsonComment.getString("title"));
        comment.mUser.mUserId = jsonComment.getString("user_id");
        comment.mUser.mNickName = jsonComment.getString("nick_name");
        comment.mCommentId = jsonComment.getString("comment_id");
        comment.mContent = ReaderUi.decodeComparison(jsonComment.getString("content"));
        comment.mScore = jsonComment.getInt("score");
        comment.mDeviceType = jsonComment.getString("device_type");
        comment.mVoted = jsonComment.optBoolean("voted");
        comment.mReplyCount = jsonComment.optInt("reply_count");

        // The reply array is read only when reply_count is positive, and it must then exist or
        // getJSONArray throws. Its length, not reply_count, sizes mCommentReplies: reply_count 12
        // with 3 entries yields 3 replies while mReplyCount stays 12.
        if (comment.mReplyCount > 0) {
            JSONArray jsonReplies = jsonComment.getJSONArray("reply");
            comment.mCommentReplies = new DkCommentReply[jsonReplies.length()];
            for (int i = 0; i < jsonReplies.length(); ++i) {
                // Replies are parsed inline rather than through the DkCommentReply JSON
                // constructor, so user_icon is not read on this path.
                JSONObject jsonReply = jsonReplies.getJSONObject(i);
                comment.mCommentReplies[i] = new DkCommentReply();
                comment.mCommentReplies[i].mUser.mUserId = jsonReply.getString("user_id");
                comment.mCommentReplies[i].mUser.mNickName = jsonReply.getString("nick_name");
                comment.mCommentReplies[i].mContent = jsonReply.getString("content");
                comment.mCommentReplies[i].setPublishTimeInSeconds(jsonReply.optLong("publish_utc_time",System.currentTimeMillis()/1000) + 28800L);
                comment.mCommentReplies[i].mReplyId = jsonReply.getString("reply_id");
                // reply_to stays null when the key is absent.
                comment.mCommentReplies[i].mReplyTo = jsonReply.optString("reply_to", null);
                comment.mCommentReplies[i].mDeviceType = jsonReply.getString("device_type");
            }
        }

        return comment;
    }
}
