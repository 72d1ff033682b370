package com.evlerio.reader.domain.store;

/**
 * A serial's (fiction, comic or audio) store record. Prices are in cents.
 */
public class DkStoreFictionInfo extends DkStoreAbsBookInfo {
    private static final long serialVersionUID = 1L;
    public int mPrice = 0;
    public int mSpecialPrice = 0;
    public int mCent = 0;
    public boolean mOnSale = true;
    public boolean mFinish = false;
    public boolean mVipFree = false;
    public boolean mVipDiscount = false;
    public boolean mHasAds = false;
    public boolean mVerticalComic = false;
    public long mUpdateTime = 0;
    public int mChapterCount = 0;
    public long mWordCount = 0;
    public long mPlayCount = 0;
    public String mLatest = "";
    public String mLatestId = "0";
}
