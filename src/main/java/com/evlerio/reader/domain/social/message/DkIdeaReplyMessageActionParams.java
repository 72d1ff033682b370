package com.evlerio.reader.domain.social.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params for message action 27 (a reply to the user's idea); mReply.mObjectId is the idea.
 */
public class DkIdeaReplyMessageActionParams extends DkAllReplyMessageActionParams {

    public static DkIdeaReplyMessageActionParams createFromJson(JSONObject ja) throws JSONException {
        DkIdeaReplyMessageActionParams params = new DkIdeaReplyMessageActionParams();
        params.mReply = parseReply(ja);
        return params;
    }
}
