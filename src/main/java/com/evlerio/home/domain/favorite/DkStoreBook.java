package com.evlerio.home.domain.favorite;

import android.text.TextUtils;

/**
 * A favourite store book as the favourites list shows it.
 */
public class DkStoreBook extends DkStoreItem {
    private final DkStoreBookInfo mInfo;

    public DkStoreBook(DkStoreBookInfo info) {
        mInfo = info == null ? new DkStoreBookInfo() : info;
    }

    public String getBookUuid() {
        return mInfo.mBookUuid;
    }

    /**
     * The id the store's detail page knows the book by (the book id when none is given).
     */
    public String getSourceId() {
        return TextUtils.isEmpty(mInfo.mSourceId) ? mInfo.mBookUuid : mInfo.mSourceId;
    }

    public String getTitle() {
        return mInfo.mTitle;
    }

    public String getCoverUri() {
        return mInfo.mCoverUri;
    }

    public String getAuthorLine() {
        return mInfo.mAuthors == null ? "" : TextUtils.join(" ", mInfo.mAuthors);
    }

    public int getScoreCount() {
        return mInfo.mScoreCount;
    }

    public long getTime() {
        return mInfo.mTime;
    }

    public float getPrice() {
        return mInfo.mPrice;
    }

    public float getNewPrice() {
        return mInfo.mNewPrice;
    }

    public boolean isOnSale() {
        return mInfo.mOnSale;
    }
}
