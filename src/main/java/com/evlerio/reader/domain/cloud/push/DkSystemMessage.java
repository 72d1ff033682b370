package com.evlerio.reader.domain.cloud.push;

import com.evlerio.reader.domain.social.message.DkMessage;

/**
 * One row of the message list: either a received push message or a system message of the account.
 */
public class DkSystemMessage {
    public final DkCloudPushMessage mPushMessage;
    public final DkMessage mSystemMessage;

    public DkSystemMessage(DkCloudPushMessage pushMessage) {
        mPushMessage = pushMessage;
        mSystemMessage = null;
    }

    public DkSystemMessage(DkMessage systemMessage) {
        mPushMessage = null;
        mSystemMessage = systemMessage;
    }
}
