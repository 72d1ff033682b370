package com.evlerio.reader.domain.store;

/**
 * A feedback thread the user opened. mDateLine is in seconds.
 */
public class DkFeedbackThreadInfo {
    public String mThreadId = "";
    public String mAuthorId = "";
    public String mSubject = "";
    public long mDateLine = 0;
    public int mReplyCount = 0;
    public boolean mValid = true;

    public DkFeedbackThreadInfo() {
    }
}
