package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkCommentAllVote;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params for message action 6 (a vote on the user's review).
 */
public class DkCommentVoteMessageActionParams extends DkMessage.DkMessageActionParams {
    public DkCommentAllVote mVote;

    public static DkCommentVoteMessageActionParams createFromJson(JSONObject ja) throws JSONException {
        DkCommentVoteMessageActionParams params = new DkCommentVoteMessageActionParams();
        DkCommentAllVote vote = new DkCommentAllVote();
        vote.mUser.mUserId = ja.getString("user_id");
        vote.mUser.mNickName = ja.optString("user_nick");
        vote.mUser.mIconUrl = ja.optString("user_icon");
        vote.mObjectId = ja.optString("object_id", ja.optString("comment_id"));
        vote.mVoteType = ja.optInt("type");
        vote.mRef = ja.optString("ref");
        vote.mPublishTimeInSeconds = ja.optLong("time");
        params.mVote = vote;
        return params;
    }

    @Override
    public User getMessageSender() {
        return mVote.mUser;
    }

    @Override
    public String getMessageFirstLevelContent() {
        return "";
    }

    @Override
    public long getActionTimeInSeconds() {
        return mVote.mPublishTimeInSeconds;
    }

    @Override
    public void syncChangesTo(JSONObject parentMessage) {
    }
}
