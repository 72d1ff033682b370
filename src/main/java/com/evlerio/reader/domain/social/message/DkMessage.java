/*
 * Models one social notification parsed from JSON. createFromJson reads the type and builds
 * type-specific action params through a caller-supplied factory. When action_params is absent or
 * empty text, it uses an empty placeholder instead. Sender, first-level content and action time
 * are delegated to those params. Empty text or zero from the params falls back to the message's
 * own content and creation time. isSupportedType checks the type against a fixed whitelist, and
 * syncChangesTo hands the parent's action_params object to the params.
 */
package com.evlerio.reader.domain.social.message;

import android.text.TextUtils;

import com.evlerio.reader.domain.account.User;

import org.json.JSONException;
import org.json.JSONObject;

public class DkMessage {
    public final String mMessageId;

    // 评论有新的回复，新的回复有新的回复，系统消息，all
    public static final int MESSAGE_TYPE_COMMENT_REPLY = 5;
    public static final int MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY = 10;
    public static final int MESSAGE_TYPE_COMMENT_VOTE = 6;

    public static final int MESSAGE_TYPE_SYSTEM = 13;

    public static final int MESSAGE_TYPE_NEW_FOLLOWER = 11;

    public static final int MESSAGE_TYPE_ALL_REPLY = 17;
    public static final int MESSAGE_TYPE_ALL_VOTE = 18;
    public static final int MESSAGE_TYPE_ALL_ON_TOP = 19;
    // 旧的评论的回复消息
    public static final int MESSAGE_TYPE_FEED_REPLY = 14;
    public static final int MESSAGE_TYPE_FEED_REPLY_OF_REPLY = 15;
    // 想法回复，想法赞
    public static final int MESSAGE_TYPE_IDEA_REPLY = 27;
    public static final int MESSAGE_TYPE_IDEA_LIKE = 28;

    /**
     * Types 6, 11, 14 and 15 are declared but not listed, so isSupportedType returns false for
     * them.
     */
    public final static int[] mSupportedMessageTypes = {
            DkMessage.MESSAGE_TYPE_COMMENT_REPLY,
            DkMessage.MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY,
            DkMessage.MESSAGE_TYPE_SYSTEM,
            DkMessage.MESSAGE_TYPE_ALL_REPLY,
            DkMessage.MESSAGE_TYPE_ALL_ON_TOP,
            DkMessage.MESSAGE_TYPE_ALL_VOTE,
            DkMessage.MESSAGE_TYPE_IDEA_REPLY,
            DkMessage.MESSAGE_TYPE_IDEA_LIKE,
    };

    final public int mMessageType;
    final public String mTitle;
    final public String mContent;
    final public long mCreateTimeInSeconds;
    final public long mPublishTimeInSeconds;
    final public DkMessageActionParams mActionParams;

    public DkMessage(String messageId, int messageType, String title, String content, long createTimeInSeconds, long publishTimeInSeconds, DkMessageActionParams actionParams) {
        mMessageId = messageId;
        mMessageType = messageType;
        mTitle = title;
        mContent = content;
        mCreateTimeInSeconds = createTimeInSeconds;
        mPublishTimeInSeconds = publishTimeInSeconds;
        mActionParams = actionParams;
    }

    /**
     * With the empty placeholder params this returns null, so callers must handle a missing
     * sender.
     */
    public User getMessageSender() {
        return mActionParams.getMessageSender();
    }

    public String getMessageFirstLevelContent() {
        String result = mActionParams.getMessageFirstLevelContent();
        // For example, idea-like params return "", so the top-level message text is shown.
        if (TextUtils.isEmpty(result)) {
            return mContent;
        }
        return result;
    }

    public long getActionTimeInSeconds() {
        long result = mActionParams.getActionTimeInSeconds();
        // Zero means the params carry no time: the empty placeholder always returns 0, so its
        // messages report create_time instead.
        if (0 == result) {
            return mCreateTimeInSeconds;
        }
        return result;
    }

    public void syncChangesTo(JSONObject parentMessage) {
        try {
            // getJSONObject throws when action_params is missing or not an object. The exception
            // is swallowed, so syncing such a message silently does nothing.
            JSONObject actionParams = parentMessage.getJSONObject("action_params");
            mActionParams.syncChangesTo(actionParams);
        } catch (JSONException ignored) {
        }
    }

    public boolean isSupportedType() {
        for (int type : mSupportedMessageTypes) {
            if (mMessageType == type) {
                return true;
            }
        }
        return false;
    }

    public static DkMessage createFromJson(JSONObject jsonMessage, DkMessageActionParamsFactory paramsFactory) throws JSONException {
        int type = jsonMessage.getInt("message_type");
        DkMessageActionParams actionParams = null;
        // The placeholder keeps the delegating getters from running on a null params object when
        // the JSON has no usable action_params. Otherwise the factory chooses the params class
        // from the message type.
        if (!jsonMessage.has("action_params") || TextUtils.isEmpty(jsonMessage.getString("action_params"))) {
            actionParams = new DkMessageEmptyActionParams();
        } else {
            JSONObject jsonActionParams = jsonMessage.getJSONObject("action_params");
            actionParams = paramsFactory.createFromJson(type, jsonActionParams);
        }
        // Only message_id is required here. Title and message default to "", and create_time and
        // start_time default to 0 when absent.
        return new DkMessage(jsonMessage.getString("message_id"), type, jsonMessage.optString("title", ""),
                jsonMessage.optString("message", ""), jsonMessage.optLong("create_time"),
                jsonMessage.optLong("start_time"), actionParams);
    }

    /**
     * Per-type payload that supplies sender, content, time and write-back for the enclosing
     * message.
     */
    public static abstract class DkMessageActionParams {
        public abstract User getMessageSender();

        public abstract String getMessageFirstLevelContent();

        public abstract long getActionTimeInSeconds();

        public abstract void syncChangesTo(JSONObject parentMessage);
    }

    /**
     * Any JSONException thrown here propagates out of DkMessage.createFromJson.
     */
    public interface DkMessageActionParamsFactory {
        DkMessageActionParams createFromJson(int messageType, JSONObject jsonParams) throws JSONException;
    }
}
