/*
 * Declares what a reading-statistics source supplies to the personal screens: the user it
 * describes and whether that user is logged in, reading totals and ranking ratios, the hourly
 * distribution, a feeds summary and the last sync time. It also covers refreshing the data and
 * registering statistics listeners.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;

import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.cloud.DkCloudStatistics;
import com.evlerio.reader.domain.social.feeds.UserFeedsSummary;

public interface ReadingStatisticsContext {
    boolean isCurrentLoginUser();

    User getUser();

    /**
     * The outcome is reported through the listener, either onRefreshOk or onRefreshFailed with an
     * error detail.
     */
    void refresh(Context context, RefreshListener listener);

    long getTotalReadingTime();

    double getRankingRatio();

    double getLatestMonthRankingRatio();

    /**
     * 获取每个小时的阅读时间分布，第0小时阅读的时间在返回值的第0位，第23小时阅读的时间在返回值的第23位
     *
     * @return 每个小时的阅读时间分布
     */
    int[] getReadingTimeDistribution();

    long getTotalDays();

    long getLatestMonthReadingTime();

    long getTotalReadingBooks();

    long getTotalCompletedBooks();

    UserFeedsSummary getUserFeedsSummary();

    long getLastSyncTime();

    /**
     * Pairs with removeStatisticsListener for the same listener instance.
     */
    void addStatisticsListener(DkCloudStatistics.DkCloudStatisticsListener listener);

    void removeStatisticsListener(DkCloudStatistics.DkCloudStatisticsListener listener);

    interface RefreshListener {
        void onRefreshOk();

        void onRefreshFailed(String errorDetail);
    }
}
