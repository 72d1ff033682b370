/*
 * Turns the action_params JSON of an idea-like message into a vote record. It reports the voting
 * user as the sender and the vote's publish time as the action time. The first-level content is
 * left empty, so DkMessage shows its own content instead.
 */
package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.store.DkCommentAllVote;

import org.json.JSONException;
import org.json.JSONObject;

public class DkIdeaLikeMessageActionParams extends DkMessage.DkMessageActionParams {
    public DkCommentAllVote mVote;

    @Override
    public User getMessageSender() {
        return mVote.mUser;
    }

    @Override
    public String getMessageFirstLevelContent() {
        // An empty string makes DkMessage.getMessageFirstLevelContent return the message's own
        // content instead.
        return "";
    }

    @Override
    public long getActionTimeInSeconds() {
        return mVote.mPublishTimeInSeconds;
    }

    /**
     * Nothing is written back to the JSON, so syncing this message type changes nothing.
     */
    @Override
    public void syncChangesTo(JSONObject parentMessage) {
    }

    /**
     * getString, getInt and getLong throw JSONException when user_id, object_id, type, ref or time
     * is absent. Nickname and icon use optString, so they tolerate missing keys.
     */
    public static DkIdeaLikeMessageActionParams createFromJson(JSONObject json) throws JSONException {
        DkIdeaLikeMessageActionParams params = new DkIdeaLikeMessageActionParams();
        DkCommentAllVote vote = new DkCommentAllVote();
        vote.mUser.mUserId = json.getString("user_id");
        vote.mUser.mNickName = json.optString("user_nick");
        vote.mUser.mIconUrl = json.optString("user_icon");
        vote.mObjectId = json.getString("object_id");
        vote.mVoteType = json.getInt("type");
        vote.mRef = json.getString("ref");
        vote.mPublishTimeInSeconds = json.getLong("time");
        params.mVote = vote;
        return params;
    }
}
