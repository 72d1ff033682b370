// Stand-in for the Xiaomi push SDK: one pushed message (id, content, whether it was shown as a notification).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mMessageId;
    private String mContent;
    private String mTitle;
    private String mDescription;
    private String mTopic;
    private boolean mNotified;
    private int mPassThrough;

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public boolean isNotified() {
        return mNotified;
    }

    public void setNotified(boolean notified) {
        mNotified = notified;
    }

    public int getPassThrough() {
        return mPassThrough;
    }

    public void setPassThrough(int passThrough) {
        mPassThrough = passThrough;
    }

    @Override
    public String toString() {
        return "MiPushMessage{id=" + mMessageId + ", notified=" + mNotified + ", content=" + mContent + "}";
    }
}
