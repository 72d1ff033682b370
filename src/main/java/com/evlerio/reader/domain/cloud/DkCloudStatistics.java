package com.evlerio.reader.domain.cloud;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's reading statistics from the web API (GET &lt;base&gt;/readstat/statistics): total
 * reading time (seconds), books finished and being read, days read, the ranking among readers,
 * the last month's time and ranking, and the reading time by hour of day (24 values).
 */
public class DkCloudStatistics {
    private static final long MIN_UPDATE_INTERVAL = 10 * 60 * 1000L;
    private static DkCloudStatistics sInstance = null;

    public interface DkCloudStatisticsListener {
        void onDataUpdate();
    }

    public interface StatisticsHandler {
        void onUpdateOk();

        void onUpdateError(String error);
    }

    private final CopyOnWriteArrayList<DkCloudStatisticsListener> mListeners = new CopyOnWriteArrayList<DkCloudStatisticsListener>();
    private long mTotalReadingTime = 0;
    private long mTotalCompletedBooks = 0;
    private long mTotalReadingBooks = 0;
    private long mTotalDays = 0;
    private double mRankingRatio = 0;
    private long mLatestMonthReadingTime = 0;
    private double mLatestMonthRankingRatio = 0;
    private int[] mReadingTimeDistribution = new int[24];
    private long mLastUpdateTime = 0;

    public static synchronized DkCloudStatistics get() {
        if (sInstance == null) {
            sInstance = new DkCloudStatistics();
        }
        return sInstance;
    }

    public void addStatisticsListener(DkCloudStatisticsListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeStatisticsListener(DkCloudStatisticsListener listener) {
        mListeners.remove(listener);
    }

    public long getTotalReadingTime() {
        return mTotalReadingTime;
    }

    public long getTotalCompletedBooks() {
        return mTotalCompletedBooks;
    }

    public long getTotalReadingBooks() {
        return mTotalReadingBooks;
    }

    public long getTotalDays() {
        return mTotalDays;
    }

    public double getRankingRatio() {
        return mRankingRatio;
    }

    public long getLatestMonthReadingTime() {
        return mLatestMonthReadingTime;
    }

    public double getLatestMonthRankingRatio() {
        return mLatestMonthRankingRatio;
    }

    public int[] getReadingTimeDistribution() {
        return mReadingTimeDistribution.clone();
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Sends up what a closed book was read, then refreshes the statistics. Only for a signed-in
     * reader: asking for the account would open the sign-in page. A text book goes up only with
     * sync on, as the audio book's own upload checks.
     */
    public void closeBook(Book book) {
        if (!AccountManager.get().hasUserAccount()) {
            return;
        }
        if (book instanceof AbkBook) {
            ((AbkBook) book).syncUpReadingInfo();
        } else if (book != null && PersonalPrefs.get().getSyncEnabled()) {
            book.syncUpBookReadingInfo(book.getReadingPosition().mAnchor);
        }
        update(false, null);
    }

    /**
     * Fetches the statistics for the signed-in user; without force a fetch newer than ten minutes
     * is kept.
     */
    public void update(boolean force, final StatisticsHandler handler) {
        if (!force && System.currentTimeMillis() - mLastUpdateTime < MIN_UPDATE_INTERVAL) {
            if (handler != null) {
                handler.onUpdateOk();
            }
            return;
        }
        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                final LoginAccountInfo loginAccount = new LoginAccountInfo(account);
                new ReloginSession(loginAccount.mAccountUuid, DkSessionConfig.VALUE) {
                    private WebQueryResult<JSONObject> mResult;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new StatisticsService(this, loginAccount).getStatistics();
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode != 0 || mResult.mValue == null) {
                            if (handler != null) {
                                handler.onUpdateError(mResult.mStatusMessage);
                            }
                            return;
                        }
                        apply(mResult.mValue);
                        if (handler != null) {
                            handler.onUpdateOk();
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        if (handler != null) {
                            handler.onUpdateError(error);
                        }
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult != null && mResult.mStatusCode == 1001;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                if (handler != null) {
                    handler.onUpdateError(error);
                }
            }
        });
    }

    private void apply(JSONObject data) {
        mTotalReadingTime = data.optLong("total_reading_time", 0);
        mTotalCompletedBooks = data.optLong("total_completed_books", 0);
        mTotalReadingBooks = data.optLong("total_reading_books", 0);
        mTotalDays = data.optLong("total_days", 0);
        mRankingRatio = data.optDouble("ranking_ratio", 0);
        mLatestMonthReadingTime = data.optLong("month_reading_time", 0);
        mLatestMonthRankingRatio = data.optDouble("month_ranking_ratio", 0);
        JSONArray distribution = data.optJSONArray("distribution");
        int[] values = new int[24];
        if (distribution != null) {
            for (int i = 0; i < Math.min(24, distribution.length()); i++) {
                values[i] = distribution.optInt(i);
            }
        }
        mReadingTimeDistribution = values;
        mLastUpdateTime = System.currentTimeMillis();
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (DkCloudStatisticsListener listener : mListeners) {
                    listener.onDataUpdate();
                }
            }
        });
    }

    private static class StatisticsService extends DkWebService {
        StatisticsService(WebSession session, LoginAccountInfo account) {
            super(session, account);
        }

        WebQueryResult<JSONObject> getStatistics() throws Exception {
            JSONObject json = getJsonContent(execute(createGetRequest(true, DkServerUriConfig.get().getBaseUri() + "/readstat/statistics")));
            WebQueryResult<JSONObject> result = new WebQueryResult<JSONObject>();
            result.mStatusCode = json.optInt("result", -1);
            result.mStatusMessage = json.optString("msg");
            result.mValue = json.optJSONObject("data");
            return result;
        }
    }
}
