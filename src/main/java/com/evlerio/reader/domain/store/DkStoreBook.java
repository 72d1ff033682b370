package com.evlerio.reader.domain.store;

import android.text.TextUtils;

/**
 * A published book of the store. Prices are in cents.
 */
public class DkStoreBook extends DkStoreAbsBook {
    private static final long serialVersionUID = 1L;

    public DkStoreBook(DkStoreBookInfo bookInfo) {
        super(bookInfo == null ? new DkStoreBookInfo() : bookInfo);
    }

    protected DkStoreBookInfo info() {
        return (DkStoreBookInfo) mBookInfo;
    }

    public boolean isDkStoreBook() {
        return !TextUtils.isEmpty(getBookUuid());
    }

    public String getItemName() {
        return getTitle();
    }

    public String getAuthor() {
        return getAuthorLine();
    }

    public String getEditorLine() {
        return info().mEditors == null ? "" : TextUtils.join(" ", info().mEditors);
    }

    public String getTranslatorLine() {
        return info().mTranslators == null ? "" : TextUtils.join(" ", info().mTranslators);
    }

    public String getSourceId() {
        return info().mSourceId;
    }

    public int getPrice() {
        return info().mPrice;
    }

    /**
     * The price now: the sale price when there is one, else the list price.
     */
    public int getNewPrice() {
        return info().mNewPrice > 0 ? info().mNewPrice : info().mPrice;
    }

    public boolean isFree() {
        return getNewPrice() <= 0;
    }

    public boolean isOnSale() {
        return info().mOnSale;
    }

    public boolean isVipFree() {
        return info().mVipFree;
    }

    public double getScore() {
        return info().mScore;
    }

    public int getScoreCount() {
        return info().mScoreCount;
    }

    public long getWordCount() {
        return info().mWordCount;
    }

    /**
     * The issue date as the store gives it.
     */
    public String getTime() {
        return info().mIssued;
    }
}
