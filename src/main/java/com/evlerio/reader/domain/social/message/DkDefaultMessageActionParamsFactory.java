package com.evlerio.reader.domain.social.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless, so a single shared instance from get() serves all callers.
 */
public class DkDefaultMessageActionParamsFactory implements DkMessage.DkMessageActionParamsFactory {
    private static final DkDefaultMessageActionParamsFactory mInstance = new DkDefaultMessageActionParamsFactory();

    public static DkDefaultMessageActionParamsFactory get() {
        return mInstance;
    }

    @Override
    public DkMessage.DkMessageActionParams createFromJson(int action, JSONObject ja) throws JSONException {
        DkMessage.DkMessageActionParams params = null;

        switch (action) {
            case 5: // comment reply
                params = DkCommentReplyMessageActionParams.createFromJson(ja);
                break;

            case 6: // comment vote
                params = DkCommentVoteMessageActionParams.createFromJson(ja);
                break;

            case 10: // reply to a comment reply
                params = DkCommentReplyOfReplyMessageActionParams.createFromJson(ja);
                break;

            case 13: // system message
                params = DkSystemMessageActionParams.createFromJson(ja);
                break;

            case 11: // new follower
                params = DkNewFollowerMessageActionParams.createFromJson(ja);
                break;
            case 17:
                params = DkAllReplyMessageActionParams.createFromJson(ja);
                break;
            case 18:
                params = DkAllVoteMessageActionParams.createFromJson(ja);
                break;
            case 19:
                params = DkAllOnTopMessageActionParams.createFromJson(ja);
                break;

            // These two types parse in their constructors instead of a static createFromJson.
            case 14: // feed reply
                params = new DkFeedReplyMessageActionParams(ja);
                break;
            case 15: // reply to a feed reply
                params = new DkFeedReplyOfReplyMessageActionParams(ja);
                break;

            case 27: // idea reply
                params = DkIdeaReplyMessageActionParams.createFromJson(ja);
                break;
            case 28: // idea like
                params = DkIdeaLikeMessageActionParams.createFromJson(ja);
                break;

            default:
                params = new DkMessageEmptyActionParams();
                break;
        }

        return params;
    }
}
