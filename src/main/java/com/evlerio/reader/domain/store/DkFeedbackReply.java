package com.evlerio.reader.domain.store;

/**
 * A post in a feedback thread (the user's or the staff's). mDateLine is in seconds.
 */
public class DkFeedbackReply {
    public String mPId = "";
    public String mUserId = "";
    public String mMessage = "";
    public long mDateLine = 0;
    /**
     * The post's position in its thread (0 = the opening post).
     */
    public int mPosition = 0;

    public DkFeedbackReply() {
    }
}
