package com.evlerio.reader.domain.store;

import java.util.Calendar;
import java.util.Date;

/**
 * A serial of the store (fiction, comic or audio book).
 */
public class DkStoreFiction extends DkStoreAbsBook {
    private static final long serialVersionUID = 1L;

    public DkStoreFiction(DkStoreFictionInfo info) {
        super(info == null ? new DkStoreFictionInfo() : info);
    }

    protected DkStoreFictionInfo info() {
        return (DkStoreFictionInfo) mBookInfo;
    }

    public int getPrice() {
        return info().mPrice;
    }

    public int getSpecialPrice() {
        return info().mSpecialPrice;
    }

    /**
     * The price of one chapter, in cents.
     */
    public int getCent() {
        return info().mCent;
    }

    public boolean isFree() {
        return info().mPrice <= 0 && info().mCent <= 0;
    }

    public boolean isOnSale() {
        return info().mOnSale;
    }

    public boolean isFinish() {
        return info().mFinish;
    }

    public boolean isVipFree() {
        return info().mVipFree;
    }

    public boolean isVipDiscount() {
        return info().mVipDiscount;
    }

    public boolean getHasAds() {
        return info().mHasAds;
    }

    public boolean isVerticalComic() {
        return info().mVerticalComic;
    }

    public Calendar getUpdateDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(info().mUpdateTime * 1000L));
        return calendar;
    }

    public int getChapterCount() {
        return info().mChapterCount;
    }

    public long getPlayCount() {
        return info().mPlayCount;
    }
}
