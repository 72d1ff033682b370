/*
 * Turns server JSON into DkMessage objects and picks the localized label that describes what kind
 * of social event a message reports. Both JSON entry points end in DkMessage.createFromJson with
 * the default action-params factory, so parsed messages carry the action-params subclass that
 * getMessageTypeText later casts to. The label choice depends first on the message type and, for
 * several types, on a numeric subtype stored in those action params.
 */
package com.evlerio.reader.domain.social.message;

import android.content.Context;

import com.evlerio.readercore.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DkMessageUtils {
    /**
     * The private constructor, together with the abstract modifier, keeps the class from being
     * instantiated, so it serves only as a holder for static helpers.
     */
    private DkMessageUtils() {
    }

    public static DkMessage createMessageFromJson(JSONObject json) throws JSONException {
        // The factory from DkDefaultMessageActionParamsFactory decides which action-params object
        // is built for each message type.
        return DkMessage.createFromJson(json, DkDefaultMessageActionParamsFactory.get());
    }

    public static DkMessage createMessageFromJson(String json) throws JSONException {
        // Malformed text makes the JSONObject constructor throw JSONException, which reaches the
        // caller instead of producing a message.
        return createMessageFromJson(new JSONObject(json));
    }

    public static String getMessageTypeText(Context context, DkMessage message) {
        // Zero marks "no label chosen"; a message type with no case below keeps it and the method
        // returns an empty string.
        int textId = 0;
        switch (message.mMessageType) {
            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY:
                textId = R.string.personal__comment_message_item_view__reply_type_text;
                break;
            case DkMessage.MESSAGE_TYPE_COMMENT_VOTE:
                textId = R.string.personal__comment_message_item_view__like_type_text;
                break;
            case DkMessage.MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY:
                textId = R.string.personal__comment_message_item_view__reply_of_reply_type_text;
                break;
            case DkMessage.MESSAGE_TYPE_FEED_REPLY:
                // Each cast here and in the cases below assumes that mActionParams matches the
                // message type; if it does not, the cast throws ClassCastException.
                DkFeedReplyMessageActionParams feedParams = (DkFeedReplyMessageActionParams) message.mActionParams;
                // Feed types 0, 2 and 1 each pick their own reply string, and any other value uses
                // the generic feed reply string. For example, mFeedType 5 ends on the last branch.
                if (feedParams.mFeedType == 0) {
                    textId = R.string.personal__comment_feed_message_item_view__reply_type_text;
                    break;
                } else if (feedParams.mFeedType == 2) {
                    textId = R.string.personal__book_feed_message_item_view__reply_type_text;
                    break;
                } else if (feedParams.mFeedType == 1) {
                    textId = R.string.personal__note_feed_message_item_view__reply_type_text;
                    break;
                } else {
                    textId = R.string.personal__feed_message_item_view__reply_type_text;
                    break;
                }
            case DkMessage.MESSAGE_TYPE_FEED_REPLY_OF_REPLY:
                textId = R.string.personal__feed_message_item_view__reply_of_reply_type_text;
                break;
            case DkMessage.MESSAGE_TYPE_ALL_REPLY:
                DkAllReplyMessageActionParams allParams = (DkAllReplyMessageActionParams) message.mActionParams;
                // Reply types here reuse strings from other message kinds: type 2 takes the
                // comment-feed reply text and type 4 takes the comment reply-of-reply text. Type 1
                // takes the v4 feed text, and any other value falls back to the plain comment
                // reply text.
                if (allParams.mReply.mReplyType == 2) {
                    textId = R.string.personal__comment_feed_message_item_view__reply_type_text;
                    break;
                } else if (allParams.mReply.mReplyType == 4) {
                    textId = R.string.personal__comment_message_item_view__reply_of_reply_type_text;
                    break;
                } else if (allParams.mReply.mReplyType == 1) {
                    textId = R.string.personal__feed_message_item_view__reply_type_text_v4;
                    break;
                } else {
                    textId = R.string.personal__comment_message_item_view__reply_type_text;
                    break;
                }
            case DkMessage.MESSAGE_TYPE_ALL_VOTE:
                DkAllVoteMessageActionParams allVoteParams = (DkAllVoteMessageActionParams) message.mActionParams;
                // For example, an ALL_VOTE message with mVoteType 3 matches neither 0 nor 1 and
                // gets the tip string.
                if (allVoteParams.mVote.mVoteType == 0) {
                    textId = R.string.personal__comment_message_item_view__vote_type_text;
                    break;
                } else if (allVoteParams.mVote.mVoteType == 1) {
                    textId = R.string.personal__feed_message_item_view__vote_type_text;
                    break;
                } else {
                    textId = R.string.personal__comment_message_item_view__tip_type_text;
                    break;
                }
            case DkMessage.MESSAGE_TYPE_IDEA_REPLY:
                DkIdeaReplyMessageActionParams replyParams = (DkIdeaReplyMessageActionParams) message.mActionParams;
                // Only reply type 10 gets the idea-specific text; any other value is labeled as a
                // reply to a reply.
                if (replyParams.mReply.mReplyType == 10) {
                    textId = R.string.personal__feed_message_item_view__reply_idea_type_text;
                    break;
                } else {
                    textId = R.string.personal__feed_message_item_view__reply_of_reply_type_text;
                    break;
                }
            case DkMessage.MESSAGE_TYPE_IDEA_LIKE:
                DkIdeaLikeMessageActionParams likeParams = (DkIdeaLikeMessageActionParams) message.mActionParams;
                // Vote type 4 selects the idea-vote text, and any other type reuses the plain
                // comment like text.
                if (likeParams.mVote.mVoteType == 4) {
                    textId = R.string.personal__feed_message_item_view__vote_idea_type_text;
                    break;
                } else {
                    textId = R.string.personal__comment_message_item_view__like_type_text;
                    break;
                }
        }
        // The check avoids calling getString with 0, which is not a valid resource id.
        if (textId != 0) {
            return context.getString(textId);
        } else {
            return "";
        }
    }
}
