/*
 * Immutable record for one reading-statistics entry: icon resource, display name, number and
 * background colour. Every constructor ends in the four-argument one. The Context variant first
 * resolves the name from a string resource, and the no-argument variant gives zeros and an empty
 * name.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;

/**
 * 阅读统计数据项。
 */
public class UserReadingStatisticsDataItem {
    public final int mStatisticsIconResId;
    public final String mStatisticsName;
    public final long mStatisticsNum;
    public final int mBgColor;

    public UserReadingStatisticsDataItem() {
        this(0, 0, "", 0);
    }

    public UserReadingStatisticsDataItem(Context context, int statisticsIconResId, long statisticsNum,
            int statisticsNameResId, int bgColor) {
        this(statisticsIconResId, statisticsNum, context.getResources().getString(statisticsNameResId),
                bgColor);
    }

    public UserReadingStatisticsDataItem(int statisticsIconResId, long statisticsNum, String statisticsName,
            int bgColor) {
        mStatisticsIconResId = statisticsIconResId;
        mStatisticsNum = statisticsNum;
        mStatisticsName = statisticsName;
        mBgColor = bgColor;
    }
}
