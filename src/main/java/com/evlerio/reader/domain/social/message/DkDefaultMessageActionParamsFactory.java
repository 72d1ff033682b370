/*
 * Maps a numeric message type to the parser for its JSON action parameters and returns the result.
 * It is shared through one eagerly created instance.
 */
package com.evlerio.reader.domain.social.message;

import org.json.JSONException;
import org.json.JSONObject;

public class DkDefaultMessageActionParamsFactory implements DkMessage.DkMessageActionParamsFactory {
    /**
     * This instance is created when the class loads, so get() needs no locking or null check.
     */
    private static final DkDefaultMessageActionParamsFactory mInstance = new DkDefaultMessageActionParamsFactory();

    public static DkDefaultMessageActionParamsFactory get() {
        return mInstance;
    }

    @Override
    public DkMessage.DkMessageActionParams createFromJson(int messageType, JSONObject jsonParams) throws JSONException {
        DkMessage.DkMessageActionParams params = null;

        switch (messageType) {
            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY: // comment reply
                params = DkCommentReplyMessageActionParams.createFromJson(jsonParams);
                break;

            case DkMessage.MESSAGE_TYPE_COMMENT_VOTE: // comment vote
                params = DkCommentVoteMessageActionParams.createFromJson(jsonParams);
                break;

            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY: // reply to a comment reply
                params = DkCommentReplyOfReplyMessageActionParams.createFromJson(jsonParams);
                break;

            case DkMessage.MESSAGE_TYPE_SYSTEM: // system message
                params = DkSystemMessageActionParams.createFromJson(jsonParams);
                break;

            case DkMessage.MESSAGE_TYPE_NEW_FOLLOWER: // new follower
                params = DkNewFollowerMessageActionParams.createFromJson(jsonParams);
                break;
            case DkMessage.MESSAGE_TYPE_ALL_REPLY:
                params = DkAllReplyMessageActionParams.createFromJson(jsonParams);
                break;
            case DkMessage.MESSAGE_TYPE_ALL_VOTE:
                params = DkAllVoteMessageActionParams.createFromJson(jsonParams);
                break;
            case DkMessage.MESSAGE_TYPE_ALL_ON_TOP:
                params = DkAllOnTopMessageActionParams.createFromJson(jsonParams);
                break;

            // The two feed reply types are built through constructors rather than static
            // createFromJson methods, but they are chosen the same way.
            case DkMessage.MESSAGE_TYPE_FEED_REPLY: // feed reply
                params = new DkFeedReplyMessageActionParams(jsonParams);
                break;
            case DkMessage.MESSAGE_TYPE_FEED_REPLY_OF_REPLY: // reply to a feed reply
                params = new DkFeedReplyOfReplyMessageActionParams(jsonParams);
                break;

            case DkMessage.MESSAGE_TYPE_IDEA_REPLY: // idea reply
                params = DkIdeaReplyMessageActionParams.createFromJson(jsonParams);
                break;
            case DkMessage.MESSAGE_TYPE_IDEA_LIKE: // idea like
                params = DkIdeaLikeMessageActionParams.createFromJson(jsonParams);
                break;

            // A type that matches no case gets a DkMessageEmptyActionParams, so an unknown type
            // still yields a params object instead of an exception.
            default:
                params = new DkMessageEmptyActionParams();
                break;
        }

        return params;
    }
}
