/*
 * Extends feed-reply action parameters with a second-level reply and the user who wrote it, both
 * parsed from the same JSON. That user's nickname and icon can be written back to the JSON. The
 * getters report that user, content and time instead of those of the first-level reply.
 */
package com.evlerio.reader.domain.social.message;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.social.feeds.DkFeedReply;

import org.json.JSONException;
import org.json.JSONObject;

public class DkFeedReplyOfReplyMessageActionParams extends DkFeedReplyMessageActionParams {

    public final DkFeedReply mReplyOfReply;
    public final User mReplyOfReplyPublisher;

    public DkFeedReplyOfReplyMessageActionParams(JSONObject ja) throws JSONException {
        // The parent constructor parses the first-level reply from ja before the reply-of-reply
        // fields are read.
        super(ja);

        mReplyOfReply = DkFeedReply.createFromJSONForReplyOfReplyMessage(ja);

        // The publisher takes its id from the parsed reply and is marked non-VIP. The nickname and
        // icon come from optString, so missing keys give "".
        User user = new User();
        user.mUserId = mReplyOfReply.mUserId;
        user.mIsVip = false;
        user.mNickName = ja.optString("re_reply_alias");
        user.mIconUrl = ja.optString("re_reply_user_icon");
        mReplyOfReplyPublisher = user;
    }

    /**
     * Writes the publisher's nickname and icon back under the same keys the constructor read them
     * from, so changes made to mReplyOfReplyPublisher reach the JSON.
     */
    @Override
    public void syncChangesTo(JSONObject ja) {

        try {
            ja.put("re_reply_alias", mReplyOfReplyPublisher.mNickName);
            ja.put("re_reply_user_icon", mReplyOfReplyPublisher.mIconUrl);
        } catch (JSONException e) {
        }

    }

    @Override
    public User getMessageSender() {
        return mReplyOfReplyPublisher;
    }

    @Override
    public String getMessageFirstLevelContent() {
        return mReplyOfReply.mContent;
    }

    /**
     * mPublishTime is treated as milliseconds, and integer division truncates, so a value of 1500
     * gives 1.
     */
    @Override
    public long getActionTimeInSeconds() {
        return mReplyOfReply.mPublishTime/1000L;
    }
}
