/*
 * Supplies the signed-in user's reading statistics screen with a user profile and numbers. The
 * constructor takes the user and feed summary from the personal account: for the XIAO_MI type it
 * reads them from the account detail, and for any other type it builds a minimal user from the
 * account uuid and alias name. Every statistic getter and the listener methods delegate to the
 * DkCloudStatistics singleton. refresh first updates the statistics and only then refreshes the
 * account detail, so onRefreshOk fires only after both succeed, while either error goes to
 * onRefreshFailed.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.account.MiAccountDetail;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.cloud.DkCloudStatistics;
import com.evlerio.reader.domain.social.feeds.UserFeedsSummary;
import com.evlerio.reader.domain.social.user.UserInfo;
import com.evlerio.reader.domain.social.user.UserSummary;

public class MyReadingStatisticsContext implements ReadingStatisticsContext {
    /**
     * Taken once in the constructor; later getUser calls return this same object.
     */
    private final UserInfo mUserInfo;
    private final UserFeedsSummary mUserFeedsSummary;

    public MyReadingStatisticsContext() {
        PersonalAccount account = AccountManager.get().getAccount(PersonalAccount.class);
        if (account.getAccountType() == AccountType.XIAO_MI) {
            MiAccountDetail detail = (MiAccountDetail) account.getAccountDetail();
            mUserInfo = detail.mUserInfo;
            mUserFeedsSummary = detail.mUserFeedsSummary;
        } else {
            // The built user has no icon URL and is not VIP, and its summary is created from that
            // user.
            mUserInfo = new UserInfo();
            mUserInfo.mUser = new User();
            mUserInfo.mUser.mUserId = account.getAccountUuid();
            mUserInfo.mUser.mNickName = account.getAccountDetail().getAliasName();
            mUserInfo.mUser.mIconUrl = "";
            mUserInfo.mUser.mIsVip = false;
            mUserInfo.mUserSummary = new UserSummary(mUserInfo.mUser);
            mUserFeedsSummary = new UserFeedsSummary();
        }
    }

    @Override
    public User getUser() {
        return mUserInfo.mUser;
    }

    @Override
    public UserFeedsSummary getUserFeedsSummary() {
        return mUserFeedsSummary;
    }

    /**
     * Each statistics getter reads the current value from DkCloudStatistics on every call rather
     * than a copy taken at construction.
     */
    @Override
    public long getTotalReadingBooks() {
        return DkCloudStatistics.get().getTotalReadingBooks();
    }

    @Override
    public long getTotalReadingTime() {
        return DkCloudStatistics.get().getTotalReadingTime();
    }

    @Override
    public long getTotalCompletedBooks() {
        return DkCloudStatistics.get().getTotalCompletedBooks();
    }

    @Override
    public long getTotalDays() {
        return DkCloudStatistics.get().getTotalDays();
    }

    @Override
    public double getRankingRatio() {
        return DkCloudStatistics.get().getRankingRatio();
    }

    @Override
    public long getLatestMonthReadingTime() {
        return DkCloudStatistics.get().getLatestMonthReadingTime();
    }

    @Override
    public double getLatestMonthRankingRatio() {
        return DkCloudStatistics.get().getLatestMonthRankingRatio();
    }

    @Override
    public long getLastSyncTime() {
        return DkCloudStatistics.get().getLastUpdateTime();
    }

    @Override
    public int[] getReadingTimeDistribution() {
        return DkCloudStatistics.get().getReadingTimeDistribution();
    }

    @Override
    public void addStatisticsListener(DkCloudStatistics.DkCloudStatisticsListener listener) {
        DkCloudStatistics.get().addStatisticsListener(listener);
    }

    @Override
    public void removeStatisticsListener(DkCloudStatistics.DkCloudStatisticsListener listener) {
        DkCloudStatistics.get().removeStatisticsListener(listener);
    }

    @Override
    public void refresh(Context context, RefreshListener refreshListener) {
        refreshReadingStatistics(context, refreshListener);
    }

    private void refreshReadingStatistics(final Context context, final RefreshListener listener) {
        // Passing true to update is followed by the user refresh, which runs only from onUpdateOk.
        DkCloudStatistics.get().update(true, new DkCloudStatistics.StatisticsHandler() {
            @Override
            public void onUpdateOk() {
                refreshUser(context, listener);
            }

            @Override
            public void onUpdateError(String error) {
                listener.onRefreshFailed(error);
            }
        });
    }

    private void refreshUser(final Context context, final RefreshListener listener) {
        // The account refresh runs against the app's current top activity, not the context passed
        // to refresh.
        AccountManager.get().getAccount(PersonalAccount.class).refreshAccountDetail(
                DkApp.get().getTopActivity(), new Account.RefreshAccountDetailListener() {
                    @Override
                    public void onRefreshAccountDetailOk(Account account) {
                        listener.onRefreshOk();
                    }

                    @Override
                    public void onRefreshAccountDetailError(Account account, String error) {
                        listener.onRefreshFailed(error);
                    }
                });
    }

    @Override
    public boolean isCurrentLoginUser() {
        // This context always describes the logged-in user.
        return true;
    }
}
