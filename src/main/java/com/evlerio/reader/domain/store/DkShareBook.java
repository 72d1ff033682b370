package com.evlerio.reader.domain.store;

/**
 * A book as a share card shows it.
 */
public class DkShareBook {
    public String mBookUuid = "";
    public String mTitle = "";
    public String mAuthor = "";
    public String mCoverUri = "";
    public String mSummary = "";
    public String mIntro = "";
    public String mTraceId = "";

    public String getBookUuid() {
        return mBookUuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getCoverUri() {
        return mCoverUri;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getIntro() {
        return mIntro;
    }
}
