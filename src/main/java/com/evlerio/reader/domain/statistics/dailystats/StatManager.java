/*
 * Records reading and app-usage events as serialized objects in a local statistics database, each
 * keyed by the current time in milliseconds, and uploads them to a web service. startup creates
 * the single instance and registers it for running-state changes, and get returns it. Book events
 * need an order: onOpenBook creates a pending record, onStartReading and then onCloseBook or
 * onOpenBookFail fill it in, and the close or fail call writes and clears it. Uploads start when
 * connectivity changes while Wi-Fi is connected, when the app moves to background or underground,
 * and on writes made within five minutes of mStartTime. An upload needs privacy agreement, sends
 * user info plus records from the last month, and on status 200 erases every listed record.
 */
package com.evlerio.reader.domain.statistics.dailystats;

import android.net.Uri;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.database.Archive;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.store.DkSessionConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class StatManager implements Singleton,
        ManagedApp.OnRunningStateChangedListener {

    /**
     * Holds the single instance set by startup and returned by get.
     */
    private static final SingletonWrapper<StatManager> sWrapper = new SingletonWrapper<>();

    private final ReaderEnv mReaderEnv;
    private final Archive mDb;
    private final NetworkMonitor mNetworkMonitor;
    private final PrivacyManager mPrivacyManager;

    /**
     * Pending book session; null means none is open, so onStartReading, onCloseBook and
     * onOpenBookFail return early.
     */
    private StatOpenBook mOpenBook = null;

    private final static String SEND_TIME = "SendTime";
    /**
     * Stays 0 unless the send-now flag was set at construction, so currentTime minus 0 is far
     * above FIVE_MIN and writes do not post by themselves.
     */
    private long mStartTime = 0;
    /**
     * Start of the current foreground period; 0 means the background duration has already been
     * reported.
     */
    private long mForegroundTime = System.currentTimeMillis();
    /**
     * 5 * 60 * 1000 = 300000 ms, the window after mStartTime in which every write posts.
     */
    private final static long FIVE_MIN = 5 * 60 * 1000;

    public StatManager(ReaderEnv env, NetworkMonitor monitor, PrivacyManager privacyManager) {

        mReaderEnv = env;
        // The database is statistics.db under the environment's database directory, opened through
        // its file URI string.
        mDb = new Archive(Uri.fromFile(new File(mReaderEnv.getDatabaseDirectory(), "statistics.db")).toString());
        mNetworkMonitor = monitor;
        mPrivacyManager = privacyManager;

        // The flag is cleared right away, so only this construction gets the five-minute posting
        // window.
        if (mReaderEnv.getIsSendNow()) {
            mStartTime = System.currentTimeMillis();
            mReaderEnv.setIsSendNow(false);
        }

        mNetworkMonitor.addNetworkListener(new NetworkMonitor.OnConnectivityChangedListener() {
            @Override
            public void onConnectivityChanged(NetworkMonitor monitor) {
                // Other connectivity changes are ignored; only a connected Wi-Fi starts an upload.
                if (mNetworkMonitor.isWifiConnected()) {
                    StatManager.this.postStats();
                }
            }
        });
    }

    /**
     * Replaces any pending session without writing it, and returns true even if setup throws.
     */
    public boolean onOpenBook() {
        try {
            mOpenBook = new StatOpenBook();
            mOpenBook.event = "rd";
            mOpenBook.openTime = System.currentTimeMillis();
            mOpenBook.closeTime = 0;
        } catch (Throwable e) {
            // ignore
        }

        return true;
    }

    public void onStartReading() {
        if (mOpenBook == null) {
            return;
        }

        try {
            // Splits the timing: opened at 1000 and reading at 1800 gives bookOpenTime 800, and
            // openTime becomes 1800, the start of reading.
            mOpenBook.bookOpenTime = System.currentTimeMillis() - mOpenBook.openTime;
            mOpenBook.openTime = System.currentTimeMillis();
        } catch (Throwable e) {
            // ignore
        }
    }

    public void onCloseBook(Book book, int exit, int autoBy, int price) {
        if (mOpenBook == null) {
            return;
        }

        try {
            mOpenBook.closeTime = System.currentTimeMillis();
            // Store books are identified by their cloud id and typed "dk"; other books use the
            // item name and "lc".
            mOpenBook.bookId = book.isDkStoreBook() ? book.getBookIdAtCloud() : book.getItemName();
            mOpenBook.bookType = book.isDkStoreBook() ? "dk" : "lc";
            mOpenBook.bookStatus = "s";
            mOpenBook.exit = exit;
            mOpenBook.autoBuyCount = autoBy;
            mOpenBook.autoBuyPrice = price;
            mOpenBook.traceId = book.getReadingStatistics().traceId;
            mOpenBook.timeStamp = System.currentTimeMillis();

            // postStats parses this key as a long and sorts keys as strings, which matches time
            // order while keys have the same number of digits.
            writeDatabase("" + System.currentTimeMillis(), mOpenBook);

            // Reached only if the write succeeded; if it throws, the session stays pending.
            mOpenBook = null;
        } catch (Throwable e) {
            // ignore
        }
    }

    public void onOpenBookFail(Book book) {
        if (mOpenBook == null) {
            return;
        }

        try {
            // A failed open sets bookOpenTime to the wait so far, sets openTime and closeTime to
            // now, uses status "f" and zeroes exit and purchase fields.
            mOpenBook.bookOpenTime = System.currentTimeMillis() - mOpenBook.openTime;
            mOpenBook.openTime = System.currentTimeMillis();
            mOpenBook.closeTime = System.currentTimeMillis();
            mOpenBook.bookId = book.isDkStoreBook() ? book.getBookIdAtCloud() : book.getItemName();
            mOpenBook.bookType = book.isDkStoreBook() ? "dk" : "lc";
            mOpenBook.bookStatus = "f";
            mOpenBook.exit = 0;
            mOpenBook.autoBuyCount = 0;
            mOpenBook.autoBuyPrice = 0;
            mOpenBook.traceId = book.getReadingStatistics().traceId;
            mOpenBook.timeStamp = System.currentTimeMillis();

            writeDatabase("" + System.currentTimeMillis(), mOpenBook);

            mOpenBook = null;
        } catch (Throwable e) {
            // ignore
        }
    }

    public void onAppBackground() {
        // Guards against reporting twice; onRunningStateChanged resets the time only on
        // FOREGROUND.
        if (mForegroundTime == 0) {
            return;
        }

        try {
            StatAppBackground ab = new StatAppBackground();
            ab.event = "at";
            // Duration runs from the last FOREGROUND change, or from construction if none has
            // happened.
            ab.duration = System.currentTimeMillis() - mForegroundTime;
            ab.timeStamp = System.currentTimeMillis();

            writeDatabase("" + System.currentTimeMillis(), ab);

            mForegroundTime = 0;
        } catch (Throwable e) {
            // ignore
        }
    }

    public void onPageDuration(String pid, long duration) {
        try {
            StatEventBase obj = new StatEventBase();
            obj.event = pid;
            long time = System.currentTimeMillis();
            // The timestamp is moved back to the start of the page view while the key uses the
            // end: time 10000 and duration 3000 give timeStamp 7000 and key "10000".
            obj.timeStamp = time - duration;

            writeDatabase("" + time, obj);
        } catch (Throwable e) {
            // ignore
        }
    }


    public void onAutoLogUpload(String info) {
        try {
            String key = "" + System.currentTimeMillis();
            // The string itself is stored, and later uploaded as its own list element.
            writeDatabase(key, info);
        } catch (Throwable e) {
            // ignore
        }
    }

    public void onEarlyAccessConfigMerged(String config) {
        try {
            StatEarlyAccessConfigMerged obj = new StatEarlyAccessConfigMerged();
            obj.event = "sw";
            obj.config = config;
            obj.timeStamp = System.currentTimeMillis();

            String key = "" + System.currentTimeMillis();
            writeDatabase(key, obj);
        } catch (Throwable e) {
            // ignore
        }
    }

    private void postStats() {
        // Without agreement nothing is sent and records stay in the database.
        if (!mPrivacyManager.isPrivacyAgreed())
            return;

        // The upload work runs in onSessionTry; open starts the session, and the success and
        // failure callbacks do nothing.
        new WebSession(DkSessionConfig.VALUE) {
            WebQueryResult<Void> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                try {
                    // Waits one second before reading the records.
                    Thread.sleep(1000);

                    List<String> list = new ArrayList<>();
                    // Without an account manager the method returns before reading records, so
                    // nothing is posted or erased.
                    if (AccountManager.get() == null) {
                        return;
                    }

                    String info = getUserInfo();
                    // User info is always the first element, so a list of size 1 holds no records.
                    list.add(info);

                    List<String> records = mDb.listRecords();
                    Collections.sort(records);
                    Calendar cal = Calendar.getInstance();
                    // The cutoff is one calendar month before now.
                    cal.add(Calendar.MONTH, -1);

                    // Only records from the last month are uploaded; all listed records are erased afterwards
                    Object o;
                    String sObj;
                    for (String key : records) {
                        long recordTime = Long.parseLong(key);
                        // Only records newer than the cutoff are sent, yet on success older ones
                        // are erased too, since the erase loop covers all listed keys.
                        if (recordTime > cal.getTimeInMillis()) {
                            o = mDb.readObject(key);
                            if (o != null) {
                                sObj = o.toString();
                                list.add(sObj);
                            }
                        }
                    }

                    // Posts only when at least one record was read besides the user info.
                    if (list.size() != 1) {
                        StatWebService webService = new StatWebService(this);
                        // The payload is the list's toString: each element's string form,
                        // comma-separated inside brackets.
                        mResult = webService.postStats(list.toString());

                        if (ManagedApp.get().isDebuggable()) {
                            Debugger.get().printLine(LogLevel.INFO, "stats", "code: " + mResult.mStatusCode);
                        }

                        if (mResult.mStatusCode == 200) {
                            // Saves the time of the last successful upload in the personal
                            // preferences and commits it.
                            mReaderEnv.setPrefLong(BaseEnv.PrivatePref.PERSONAL, SEND_TIME, System.currentTimeMillis());
                            mReaderEnv.commitPrefs();

                            // setBatchWriteSuccessful is reached only when every erase succeeds,
                            // and endBatchWriteNow runs in finally in all cases.
                            mDb.beginBatchWrite();
                            try {
                                for (String key : records) {
                                    mDb.eraseRecord(key);
                                }
                                mDb.setBatchWriteSuccessful();
                            } catch (Throwable e) {
                            } finally {
                                if (ManagedApp.get().isDebuggable()) {
                                    Debugger.get().printLine(LogLevel.INFO, "stats", "delete: " + System.currentTimeMillis());
                                }
                                mDb.endBatchWriteNow();
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionFailed() {
            }

        }.open();
    }

    private void writeDatabase(String key, Serializable obj) {
        mDb.writeObject(key, obj);

        long currentTime = System.currentTimeMillis();
        // Each write posts at once only within five minutes of mStartTime.
        if (currentTime - mStartTime < FIVE_MIN) {
            postStats();
        }
    }

    private String getUserInfo() {
        UserInfo info = new UserInfo();

        try {
            // Fields not reached before an exception keep their defaults, so the info may be
            // partial.
            info.userId = AccountManager.get().getAccount(PersonalAccount.class).getAccountUuid();
            info.deviceId = mReaderEnv.getDeviceId();
            info.imeiMd5 = AccountManager.get().getImeiMd5();
            info.deviceType = mReaderEnv.getDeviceType();
            info.version = mReaderEnv.getVersionName();
            info.channel = mReaderEnv.getDistChannel();
        } catch (Throwable e) {
            // ignore
        }

        return info.toString();
    }

    public static StatManager get() {
        return sWrapper.get();
    }

    /**
     * Exceptions are swallowed; if construction fails, no running-state listener is registered.
     */
    public static void startup(ReaderEnv env, NetworkMonitor monitor, PrivacyManager privacyManager) {
        try {
            sWrapper.set(new StatManager(env, monitor, privacyManager));
            ManagedApp.get().addOnRunningStateChangedListener(get());
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public void onRunningStateChanged(
            ManagedApp app,
            ManagedApp.RunningState oldValue,
            ManagedApp.RunningState newValue) {
        // FOREGROUND restarts the timer; any other state first reports background time, and only
        // BACKGROUND or UNDERGROUND also start an upload.
        if (newValue == ManagedApp.RunningState.FOREGROUND) {
            mForegroundTime = System.currentTimeMillis();
        } else {
            onAppBackground();
            if (newValue == ManagedApp.RunningState.BACKGROUND || newValue == ManagedApp.RunningState.UNDERGROUND) {
                postStats();
            }
        }
    }
}
