package com.evlerio.home.domain.favorite;

/**
 * A favourite store book's record: the facts of DkStoreAbsBookInfo plus prices (yuan), sale state,
 * rating count and when it was added (seconds or milliseconds, as the server gives it).
 */
public class DkStoreBookInfo extends DkStoreAbsBookInfo {
    public float mPrice = 0;
    public float mNewPrice = 0;
    public boolean mOnSale = false;
    public int mScoreCount = 0;
    public long mTime = 0;
    public String mSourceId = "";
}
