package com.evlerio.reader.domain.store;

/**
 * A book the user has notes in, as the notes summary lists it.
 */
public class DkAnnotationBookInfo {
    public String mBookUuid = "";
    public String mTitle = "";
    public String mCoverUri = "";
    public String mAuthors = "";
    public int mAnnotationCount = 0;
    public int mIdeaCount = 0;
    public long mLastModifyTime = 0;

    public DkAnnotationBookInfo() {
    }
}
