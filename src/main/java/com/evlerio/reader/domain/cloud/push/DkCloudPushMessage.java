package com.evlerio.reader.domain.cloud.push;

import com.evlerio.reader.domain.store.DkCloudMessageInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * A push message as the app keeps it: the push id, whether the push showed a notification, the time it
 * arrived and the message the cloud sent (title, content, action and end time).
 */
public class DkCloudPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActionType {
        URL,
        OTHER;

        static ActionType fromValue(int value) {
            return value == 1 ? URL : OTHER;
        }
    }

    private final String mMessageId;
    private final boolean mNotified;
    private final Date mReceivedDate;
    private final String mTitle;
    private final String mContent;
    private final ActionType mActionType;
    private final String mActionParams;
    private final long mEndTime;
    private boolean mRead = false;

    public DkCloudPushMessage(String messageId, boolean notified, DkCloudMessageInfo info) {
        mMessageId = messageId;
        mNotified = notified;
        mReceivedDate = new Date();
        if (info != null) {
            mTitle = info.mTitle;
            mContent = info.mContent;
            mActionType = ActionType.fromValue(info.mActionType);
            mActionParams = info.mActionParams;
            // The cloud gives the end in seconds; the message keeps milliseconds, as its readers compare it
            // with the current time.
            mEndTime = info.mEndTime * 1000L;
        } else {
            mTitle = "";
            mContent = "";
            mActionType = ActionType.OTHER;
            mActionParams = "";
            mEndTime = 0;
        }
    }

    public String getMessageId() {
        return mMessageId;
    }

    public boolean isNotified() {
        return mNotified;
    }

    public Date getReceivedDate() {
        return mReceivedDate;
    }

    public String getMessageTitle() {
        return mTitle;
    }

    public String getMessageContent() {
        return mContent;
    }

    public ActionType getMessageType() {
        return mActionType;
    }

    /**
     * The action's parameters as sent: a URL for URL messages, a store route's parameters otherwise.
     */
    public String getActionParamString() {
        return mActionParams;
    }

    public String getActionUrl() {
        return mActionType == ActionType.URL ? mActionParams : null;
    }

    /**
     * 0 when the message never expires.
     */
    public long getEndTime() {
        return mEndTime;
    }

    boolean isRead() {
        return mRead;
    }

    void setRead(boolean read) {
        mRead = read;
    }
}
