/*
 * Turns the JSON of a vote message into action parameters held in one DkCommentAllVote. The sender
 * and the action time come from that object, and the first-level content is always an empty
 * string.
 */
package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkCommentAllVote;

import org.json.JSONException;
import org.json.JSONObject;

public class DkAllVoteMessageActionParams extends DkMessage.DkMessageActionParams {
    public DkCommentAllVote mVote;

    /**
     * user_id, object_id, type, ref and time are required, and a missing one throws JSONException.
     * user_nick and user_icon use optString, so a missing one becomes "".
     */
    public static DkAllVoteMessageActionParams createFromJson(JSONObject ja) throws JSONException {
        DkAllVoteMessageActionParams instance = new DkAllVoteMessageActionParams();

        DkCommentAllVote vote = new DkCommentAllVote();
        vote.mUser.mUserId = ja.getString("user_id");
        vote.mUser.mNickName = ja.optString("user_nick");
        vote.mUser.mIconUrl = ja.optString("user_icon");
        vote.mObjectId = ja.getString("object_id");
        vote.mVoteType = ja.getInt("type");
        vote.mRef = ja.getString("ref");
        vote.mPublishTimeInSeconds = ja.getLong("time");

        instance.mVote = vote;

        return instance;
    }

    @Override
    public void syncChangesTo(JSONObject ja) {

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
}
