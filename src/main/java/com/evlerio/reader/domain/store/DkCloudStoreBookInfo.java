package com.evlerio.reader.domain.store;

/**
 * A store book in the user's cloud (a purchase): the book's facts and the order's times (seconds).
 */
public class DkCloudStoreBookInfo extends DkStoreAbsBookInfo {
    private static final long serialVersionUID = 1L;
    public String mOrderUuid = "";
    public String[] mEditors = new String[0];
    public long mUpdateTime = 0;
    private long mPurchaseTimeInSeconds = 0;

    public DkCloudStoreBookInfo() {
    }

    /**
     * Copies references only (arrays are shared with src).
     */
    public DkCloudStoreBookInfo(DkCloudStoreBookInfo src) {
        mBookUuid = src.mBookUuid;
        mTitle = src.mTitle;
        mCoverUri = src.mCoverUri;
        mAuthors = src.mAuthors;
        mSummary = src.mSummary;
        mSupportTip = src.mSupportTip;
        mOrderUuid = src.mOrderUuid;
        mEditors = src.mEditors;
        mUpdateTime = src.mUpdateTime;
        mPurchaseTimeInSeconds = src.mPurchaseTimeInSeconds;
    }

    public long getPurchaseTimeInSeconds() {
        return mPurchaseTimeInSeconds;
    }

    public void setPurchaseTimeInSeconds(long seconds) {
        mPurchaseTimeInSeconds = seconds;
    }
}
