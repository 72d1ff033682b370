/*
 * Wraps the QTSDK audio library as an app singleton. startup stores the instance; blockingGet
 * initializes the SDK once on a named pooled queue, but only after privacy consent. The static
 * entry points (refreshToken, logoff, fetchResourceUri, reportPlayRecode) all go through safeRun:
 * it checks consent on a pooled thread, gets the initialized manager, then runs the work on the
 * main thread. SDK login uses a token that QingtingTokenService obtains from the app's server for
 * the current user account. fetchResourceUri asks the SDK for one URL per chapter, hands the
 * caller the collected map once every callback has returned, and refreshes the token if any
 * chapter failed.
 */
package com.evlerio.reader.abk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.UserAccount;
import com.evlerio.reader.domain.bookshelf.SerialChapterLink;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkServerUriConfig;

import fm.qingting.qtsdk.QTException;
import fm.qingting.qtsdk.QTSDK;
import fm.qingting.qtsdk.callbacks.QTAuthCallBack;
import fm.qingting.qtsdk.callbacks.QTCallback;
import fm.qingting.qtsdk.entity.Editions;
import fm.qingting.qtsdk.entity.UserToken;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class QingtingManager implements Singleton {
    /**
     * Chosen in blockingInitQingTingInstance: HOST_INTRANET when the server config returns 3, HOST
     * otherwise.
     */
    private final static String HOST = "https://xiaomi.open.qingting.fm";
    private final static String HOST_INTRANET = "https://open.staging.qingting.fm";

    private static final SingletonWrapper<QingtingManager> sWrapper = new SingletonWrapper<>();
    public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
    private final Context mContext;
    private final AccountManager mAccountManager;
    private final PrivacyManager mPrivacyManager;
    /**
     * Set only by the init task in blockingGet after the SDK is initialized; getDeviceId returns
     * "" while it is false.
     */
    private static boolean sIsInited = false;

    public static final int NEED_PURCHASE_CODE = 10013;

    private QingtingManager(Context context, AccountManager accountManager, PrivacyManager privacyManager) {
        mContext = context;
        mAccountManager = accountManager;
        mPrivacyManager = privacyManager;
    }

    /**
     * blockingGet and every static helper read the instance stored here, so this must run before
     * them.
     */
    public static void startup(Context context, AccountManager accountManager, PrivacyManager privacyManager) {
        QingtingManager qingtingManager = new QingtingManager(context, accountManager, privacyManager);
        sWrapper.set(qingtingManager);
    }

    /**
     * Shared by all blockingGet calls: the queue task calls receive(true) after init, and
     * blockingGet waits on get() for that signal.
     */
    private static final Coming<Boolean> mInitLock = new Coming<>();

    public static QingtingManager blockingGet() {
        final QingtingManager manager = sWrapper.get();

        // Without consent the manager comes back with the SDK not initialized, so getDeviceId
        // returns "".
        if (!PrivacyManager.get().isPrivacyAgreed()) {
            return manager;
        }

        // Init runs on the pooled queue named after this class, not on the caller's thread; the
        // caller then blocks until the task signals.
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                if (!sIsInited) {
                    manager.blockingInitQingTingInstance();
                    sIsInited = true;
                }

                mInitLock.receive(true);
            }
        }, QingtingManager.class.getName());

        mInitLock.get();
        return manager;
    }

    public String getDeviceId() {
        if (!sIsInited) {
            return "";
        }

        return QTSDK.getDeviceId();
    }

    private interface SafeRunnable {
        void run(QingtingManager m);
    }

    public static void refreshToken() {
        safeRun(new SafeRunnable() {
            @Override
            public void run(QingtingManager m) {
                m.doRefreshToken();
            }
        });
    }

    /**
     * Does nothing without a signed-in account. The account query is asynchronous, and the token
     * exchange is moved to a pooled thread because blockingRefreshQtToken makes a synchronous
     * network request.
     */
    private void doRefreshToken() {
        if (!mAccountManager.hasUserAccount()) {
            return;
        }
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                PooledThread.run(new Runnable() {
                    @Override
                    public void run() {
                        blockingRefreshQtToken((UserAccount) account);
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String message) {
            }
        });
    }

    private void blockingInitQingTingInstance() {
        // The host is set before QTSDK.init so that init and later requests use it.
        if (DkServerUriConfig.get().getServerConfig() == 3) {
            QTSDK.setHost(HOST_INTRANET);
        } else {
            QTSDK.setHost(HOST);
        }

        QTSDK.init(mContext, "YOUR_QINGTING_CLIENT_ID");
        QTSDK.Debug = false;
        QTSDK.setAuthRedirectUrl("http://qttest.qingting.fm");

        {
            //init qingting token
            UserAccount account = mAccountManager.getUserAccount();
            // Login during init happens only for a non-empty account, and it runs on the init
            // task. blockingGet callers therefore also wait for this token round trip.
            if (account != null && !account.isEmpty()) {
                blockingRefreshQtToken(mAccountManager.getUserAccount());
            }
        }
    }

    private void blockingRefreshQtToken(UserAccount account) {
        try {
            // EmptySession only carries the service's request; the SDK's device id is sent to the
            // app server, which returns a token.
            WebQueryResult<QingtingToken> result = new QingtingTokenService(new EmptySession(), account).getToken(QTSDK.getDeviceId());
            // Success needs status 0 and a parsed token. The token is saved on the account before
            // the SDK login, and the login callbacks ignore the outcome.
            if (result != null && result.mStatusCode == 0 && result.mValue != null) {
                account.setQingtingToken(result.mValue);
                QTSDK.thirdPartLogin(result.mValue.toQingtingSdkToken(), new QTAuthCallBack() {
                    @Override
                    public void onComplete(UserToken _token) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onException(QTException e) {

                    }
                });
            }
        } catch (Throwable ignore) {
        }
    }

    public static void logoff() {
        safeRun(new SafeRunnable() {
            @Override
            public void run(QingtingManager manager) {
                manager.doLogoff();
            }
        });
    }

    private void doLogoff() {
        // Clears the SDK's stored state for the user.
        QTSDK.clear();
    }

    public static void fetchResourceUri(@NonNull final String programId, @NonNull final List<String> chapterIdList, @NonNull final ParamRunnable<Map<String, SerialChapterLink>> paramRunnable) {
        safeRun(new SafeRunnable() {
            @Override
            public void run(QingtingManager manager) {
                manager.doFetchResourceUri(programId, chapterIdList, paramRunnable);
            }
        });
    }

    public static void reportPlayRecode(final int channel, final int programId,
                                        final long playDuration, final long position) {
        safeRun(new SafeRunnable() {
            @Override
            public void run(QingtingManager manager) {
                manager.doReportPlayRecode(channel, programId, playDuration, position);
            }
        });
    }

    private void doReportPlayRecode(int channel, int programId, long playDuration, long position) {
        // The record timestamp is the current time in whole seconds, cast to int.
        QTSDK.addPlayRecord((int) (System.currentTimeMillis() / 1000), channel, programId,
                playDuration, position, new QTCallback<Void>() {
                    @Override
                    public void done(Void previewList, QTException e) {

                    }
                });
    }

    private void doFetchResourceUri(@NonNull final String programId, @NonNull final List<String> chapterIdList, @NonNull final ParamRunnable<Map<String, SerialChapterLink>> paramRunnable) {
        WebSession webSession = new WebSession(DefaultSessionConfig.VALUE) {

            private final ConcurrentHashMap<String, SerialChapterLink> linkMap = new ConcurrentHashMap<>();

            // One count per requested chapter. An empty list makes await return at once, and the
            // caller receives an empty map.
            private final CountDownLatch mCountDownLatch = new CountDownLatch(chapterIdList.size());

            // Keeps the last error any callback saw; onSessionSucceeded uses it only to decide
            // whether to refresh the token.
            private QTException mException = null;

            @Override
            protected void onSessionTry() throws Exception {
                for (final String id : chapterIdList) {
                    // Both ids go through Integer.parseInt, which throws NumberFormatException for
                    // non-numeric text.
                    QTSDK.requestProgramUrl(Integer.parseInt(programId), Integer.parseInt(id), new QTCallback<Editions>() {
                        @Override
                        public void done(Editions editions, QTException e) {
                            SerialChapterLink serialChapterLink = new SerialChapterLink();
                            try {
                                if (e == null) {
                                    // Takes the first URL of the first edition; a null or empty
                                    // list throws here and is caught below as an error entry.
                                    serialChapterLink.httpUrl = editions.getEditions()
                                            .get(0).getUrl().get(0);
                                    serialChapterLink.result.errorCode = 0;
                                } else {
                                    serialChapterLink.errorMsg = e.toString();
                                    serialChapterLink.result.errorCode = e.getErrorCode();
                                    mException = e;
                                }
                                // Keyed by chapter id, so duplicate ids keep only the last result,
                                // while the latch still counts each request.
                                linkMap.put(id, serialChapterLink);
                            } catch (Throwable e1) {
                                serialChapterLink.errorMsg = e1.toString();
                                linkMap.put(id, serialChapterLink);
                            } finally {
                                // Counting down on every path, including thrown ones, keeps await
                                // from blocking forever on a failed chapter.
                                mCountDownLatch.countDown();
                            }
                        }
                    });
                }
                mCountDownLatch.await();
            }

            @Override
            protected void onSessionSucceeded() {
                // The map holds one entry per distinct chapter id. If any chapter reported an SDK
                // error and a user is signed in, a token refresh is scheduled.
                paramRunnable.run(linkMap);
                if (mException != null) {
                    if (mAccountManager.hasUserAccount()) {
                        QingtingManager.refreshToken();
                    }
                }
            }

            @Override
            protected void onSessionFailed() {

            }
        };
        webSession.open();
    }

    /**
     * A session whose steps do nothing; it exists only to give QingtingTokenService a session
     * during token exchange.
     */
    private static class EmptySession extends WebSession {
        @Override
        protected void onSessionTry() throws Exception {

        }

        @Override
        protected void onSessionSucceeded() {

        }

        @Override
        protected void onSessionFailed() {

        }
    }

    /**
     * Runs off the calling thread because blockingGet can block on init. Work is dropped if
     * consent (checked under the "qtsdk" tag) is refused; otherwise it runs on the main thread
     * with the initialized manager.
     */
    private static void safeRun(@NonNull final SafeRunnable safeRunnable) {
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                    @Override
                    public void onOk() {
                        final QingtingManager m = QingtingManager.blockingGet();
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                safeRunnable.run(m);
                            }
                        });
                    }

                    @Override
                    public void onNo() {

                    }
                }, "qtsdk");
            }
        });
    }
}
