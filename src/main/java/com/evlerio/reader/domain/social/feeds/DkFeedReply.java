package com.evlerio.reader.domain.social.feeds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply under a feed. mPublishTime is in milliseconds.
 */
public class DkFeedReply {
    public String mReplyId = "";
    public String mUserId = "";
    public String mContent = "";
    public long mPublishTime = 0;

    public DkFeedReply() {
    }

    /**
     * The reply a reply-of-reply message carries (keys re_reply_*; time in seconds).
     */
    public static DkFeedReply createFromJSONForReplyOfReplyMessage(JSONObject ja) throws JSONException {
        DkFeedReply reply = new DkFeedReply();
        reply.mReplyId = ja.optString("re_reply_id");
        reply.mUserId = ja.getString("re_reply_user_id");
        reply.mContent = ja.optString("re_reply_content");
        reply.mPublishTime = ja.optLong("re_reply_time") * 1000L;
        return reply;
    }
}
