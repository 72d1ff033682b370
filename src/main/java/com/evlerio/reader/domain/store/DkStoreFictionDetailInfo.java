package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.cloud.DkCloudFictionChapter;

import java.io.Serializable;

/**
 * A serial's full record: the serial, its table of contents and its sale facts.
 */
public class DkStoreFictionDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public DkStoreFictionInfo mFictionInfo = new DkStoreFictionInfo();
    public String mRevision = "";
    public String mEpubUri = "";
    public String mEpubMd5 = "";
    public DkCloudFictionChapter[] mToc = null;
    public boolean mAllowFreeRead = false;
    public int mOwner = 0;
    public java.util.List<Integer> mAuthDevice = null;
    public DkFictionDiscountInfo mDiscountInfo = new DkFictionDiscountInfo(new DkFictionChapterDiscountInfo[0]);
    public String json = null;
}
