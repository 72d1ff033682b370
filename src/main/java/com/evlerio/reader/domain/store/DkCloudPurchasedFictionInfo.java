package com.evlerio.reader.domain.store;

/**
 * A purchased serial in the user's cloud: the serial's facts, its purchased chapters and whether
 * the user hid it.
 */
public class DkCloudPurchasedFictionInfo extends DkCloudStoreBookInfo {
    private static final long serialVersionUID = 1L;
    public int mChapterCount = 0;
    public boolean mFinish = false;
    public String mLatest = "";
    public String mLatestId = "0";
    public boolean mIsHide = false;
    public String[] mPaidChapterIds = new String[0];
    public boolean mEntirePaid = false;

    public DkCloudPurchasedFictionInfo() {
    }
}
