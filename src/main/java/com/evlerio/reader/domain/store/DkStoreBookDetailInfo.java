package com.evlerio.reader.domain.store;

import java.io.Serializable;

/**
 * A published book's full record: the book, its files and its shelf facts.
 */
public class DkStoreBookDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public DkStoreBookInfo mBookInfo = new DkStoreBookInfo();
    public String mRevision = "";
    public String mEpubUri = "";
    public String mEpubMd5 = "";
    public long mEpubSize = 0;
    public String mOpfUri = "";
    public String mOpfMd5 = "";
    public long mHighSize = 0;
    public String mMinKernelVersion = "";
    public int[] mFeatures = new int[0];
    public DkStoreBookCategory[] mCategories = new DkStoreBookCategory[0];
    public String[] mTags = new String[0];
    public String mCopyright = "";
    public String mCopyrightId = "";
    public String mDistricts = "";
    public boolean mHasAds = false;
    public int mAdTime = 0;
    public String mWebUrl = "";
    public String mToc = "";
    public int mBookLevel = 0;
    public String mOutBookId = "";
    public String json = null;
}
