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
     * The post's position in its thread, counted from 1 (the opening post): a fetch that starts at
     * the last loaded post's position gets the posts after it.
     */
    public int mPosition = 0;

    public DkFeedbackReply() {
    }
}
