/*
 * Holds one parsed coin bill record; titles and ids are arrays even when the reply sent a single
 * value.
 */
package com.evlerio.home.domain.charge.pojo;

public class BookCoinRecordPojo {
    public int mType;
    public long mTimestamp;
    public String mChapters;
    public int mDiff;
    public String mDesc;
    public int mLeft;

    public String[] mTitles;

    public String[] mIds;
    public long mTransId;
    public int mAward;
    public int mValue;
}
