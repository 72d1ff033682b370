package com.evlerio.reader.domain.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A published book with its full record.
 */
public class DkStoreBookDetail extends DkStoreItemDetail {
    private static final long serialVersionUID = 1L;
    private final DkStoreBook mBook;
    private final DkStoreBookDetailInfo mDetailInfo;

    public DkStoreBookDetail(DkStoreBook book, DkStoreBookDetailInfo detailInfo) {
        mDetailInfo = detailInfo == null ? new DkStoreBookDetailInfo() : detailInfo;
        mBook = book == null ? new DkStoreBook(mDetailInfo.mBookInfo) : book;
        json = mDetailInfo.json;
    }

    public DkStoreBookDetail(DkStoreBookDetailInfo detailInfo) {
        this(null, detailInfo);
    }

    /**
     * From a "book" object of the detail reply.
     */
    public DkStoreBookDetail(JSONObject bookJson) throws JSONException {
        this(DkStoreBookService.createBookDetailInfoFromJsonWithoutRelated(bookJson));
    }

    public DkStoreBook getBook() {
        return mBook;
    }

    @Override
    public DkStoreAbsBook getStoreBook() {
        return mBook;
    }

    public DkStoreBookDetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    @Override
    public String getRevision() {
        return mDetailInfo.mRevision;
    }

    public String getEpubUri() {
        return mDetailInfo.mEpubUri;
    }

    public String getEpubMd5() {
        return mDetailInfo.mEpubMd5;
    }

    public long getEpubSize() {
        return mDetailInfo.mEpubSize;
    }

    public String getOpfUri() {
        return mDetailInfo.mOpfUri;
    }

    public String getOpfMd5() {
        return mDetailInfo.mOpfMd5;
    }

    /**
     * The size of the full-quality package; the EPUB's size when no other is given.
     */
    public long getHighSize() {
        return mDetailInfo.mHighSize > 0 ? mDetailInfo.mHighSize : mDetailInfo.mEpubSize;
    }

    public String getMinKernelVersion() {
        return mDetailInfo.mMinKernelVersion;
    }

    public boolean hasAnyFeatures(int... features) {
        if (features == null) {
            return false;
        }
        for (int wanted : features) {
            for (int feature : mDetailInfo.mFeatures) {
                if (feature == wanted) {
                    return true;
                }
            }
        }
        return false;
    }

    public DkStoreBookCategory[] getCategories() {
        return mDetailInfo.mCategories;
    }

    public String[] getBookTags() {
        return mDetailInfo.mTags;
    }

    public String getCopyright() {
        return mDetailInfo.mCopyright;
    }

    public String getCopyrightId() {
        return mDetailInfo.mCopyrightId;
    }

    public String getDistricts() {
        return mDetailInfo.mDistricts;
    }

    public String getSummary() {
        return mBook.getSummary();
    }

    public boolean getHasAds() {
        return mDetailInfo.mHasAds;
    }

    public int getAdTime() {
        return mDetailInfo.mAdTime;
    }

    public boolean isVipFree() {
        return mBook.isVipFree();
    }

    public String getWebUrl() {
        return mDetailInfo.mWebUrl;
    }

    public String getToc() {
        return mDetailInfo.mToc;
    }
}
