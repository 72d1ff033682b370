/*
 * Plain public-field holder for one book-coin transaction record: amounts, remaining balances,
 * chapter text, and id and title arrays.
 */
package com.evlerio.reader.ui.personal.charge.pojo;

public class BookCoinRecordPojo {
    public long mTransId;
    public long mTimestamp;
    public String mDesc;
    public int mType;
    public int mValue;
    public int mCoin;
    public int mAward;
    public int mCoinLeft;
    public int mAwardLeft;
    public int mDiff;
    public String mChapters;
    public String[] mIds;
    public String[] mTitles;
}
