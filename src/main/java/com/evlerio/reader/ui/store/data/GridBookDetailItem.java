/*
 * An ad item that pairs an optional book with recommend text and a countdown target taken from the
 * ad's extend block. getShowUrl prefers the banner image over the book cover. getCountDownRemain
 * turns the countdown string into the milliseconds still left, or 0 when there is nothing to show.
 */
package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.reader.ui.store.data.cms.Advertisement;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class GridBookDetailItem extends AdItem {
    private static final int ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private final BookItem mBookItem;
    public final String recommend;
    private String countdown;
    private int lessOneDay;

    public GridBookDetailItem(@NonNull Advertisement ad, String trackId, @Nullable BookItem bookItem) {
        super(ad, trackId);
        this.recommend = ad.extend.recommend;
        this.countdown = ad.extend.countdown;
        this.lessOneDay = ad.extend.lessOneDay;
        mBookItem = bookItem;
    }

    public String getShowUrl() {
        if (!TextUtils.isEmpty(bannerUrl)) {
            return bannerUrl;
        } else if (mBookItem != null && !TextUtils.isEmpty(mBookItem.coverUrl)) {
            return mBookItem.coverUrl;
        }
        return "";
    }

    public long getCountDownRemain() {
        try {
            if (TextUtils.isEmpty(countdown)) {
                return 0;
            }
            // The string is read in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            long times = formatter.parse(countdown).getTime();
            times = times - System.currentTimeMillis();
            if (times <= 0) {
                return 0;
            }
            // When lessOneDay is 0, a target more than a day away is hidden: 30 hours left gives
            // 0, while 5 hours left gives 18000000.
            if (lessOneDay == 0 && times > ONE_DAY_MILLIS) {
                return 0;
            }
            return times;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
