package com.evlerio.reader.domain.store;

/**
 * A published book's store record.
 */
public class DkStoreBookInfo extends DkStoreAbsBookInfo {
    private static final long serialVersionUID = 1L;
    public String[] mEditors = new String[0];
    public String[] mTranslators = new String[0];
    public String mContent = "";
    public String mSourceId = "";
    public int mPrice = 0;
    public int mNewPrice = 0;
    public boolean mOnSale = true;
    public boolean mVipFree = false;
    public double mScore = 0;
    public int mScoreCount = 0;
    public long mWordCount = 0;
    public String mIssued = "";
    public long mUpdateTime = 0;
}
