package com.evlerio.reader.domain.store;

import android.text.TextUtils;

/**
 * A store book as a list shows it: id, title, cover, authors and summary.
 */
public class DkStoreAbsBook extends DkStoreItem {
    private static final long serialVersionUID = 1L;
    protected final DkStoreAbsBookInfo mBookInfo;

    public DkStoreAbsBook(DkStoreAbsBookInfo bookInfo) {
        mBookInfo = bookInfo == null ? new DkStoreAbsBookInfo() : bookInfo;
    }

    @Override
    public String getBookUuid() {
        return mBookInfo.mBookUuid;
    }

    @Override
    public String getTitle() {
        return mBookInfo.mTitle;
    }

    public String getCoverUri() {
        return mBookInfo.mCoverUri;
    }

    public String getOnlineCoverUri() {
        return mBookInfo.mCoverUri;
    }

    public String[] getAuthors() {
        return mBookInfo.mAuthors;
    }

    /**
     * The authors joined by spaces.
     */
    public String getAuthorLine() {
        return mBookInfo.mAuthors == null ? "" : TextUtils.join(" ", mBookInfo.mAuthors);
    }

    /**
     * The line under the title: the authors.
     */
    public String getNameLine() {
        return getAuthorLine();
    }

    public String getSummary() {
        return mBookInfo.mSummary;
    }

    public String getDescription() {
        return mBookInfo.mSummary;
    }

    public boolean supportTip() {
        return mBookInfo.mSupportTip;
    }
}
