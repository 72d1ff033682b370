/*
 * Application class that splits its startup by process. In the main process it runs the full
 * startup: services on the main thread, then store, feedback and client services on a pooled
 * thread that afterwards marks the app ready. In any other process it creates a DkReaderEInk
 * application, attaches it by reflection and forwards onCreate to it. Tasks passed to
 * runWhenAppReady run on the main thread, either at once when ready or from a queue drained after
 * readiness. The web-access consent flag in the "config" preferences decides whether WebSession
 * may connect.
 */
package com.evlerio.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.evlerio.core.app.Feature;
import com.evlerio.core.app.HomeKeyEventManager;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.Logger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.DkReaderEInk;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.feedback.UserFeedbackManager;
import com.evlerio.home.domain.push.HomePushManager;
import com.evlerio.home.domain.statistics.Reporter;
import com.evlerio.home.domain.statistics.UmengManager;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.home.domain.store.StoreUtilsImpl;
import com.evlerio.reader.DkBase;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkStoreCacheManager;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.xiaoai.XiaoAiWrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class DkHomeApp extends ManagedApp implements DkBase {

    private static final String TAG = "DkHomeApp";

    /**
     * Set to true on the pooled startup thread after DkClientFactory starts. Read on the main
     * thread by runWhenAppReady and runOnAppReady.
     */
    private boolean mAppReady = false;
    /**
     * Holds tasks that arrived before readiness. It is only added to, run and cleared inside
     * main-thread runnables.
     */
    private final LinkedList<Runnable> mAppReadyRunList = new LinkedList<Runnable>();
    private final File mDiagnosticDir;
    private boolean mIsMainProcess;

    private DkReaderEInk mDkReaderEInk;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    public DkHomeApp() {
        // Built in the constructor, before any context is attached. The path uses only external
        // storage and the fixed app name.
        mDiagnosticDir = new File(Environment.getExternalStorageDirectory(), getAppName() +
                "/Diagnostic");

        // The dump file is named by getLogFile, for example "debug.<timestamp>.<pid>.log" inside
        // the Diagnostic directory.
        Debugger.get().setDumpFile(getLogFile("debug"));
        Debugger.get().setDetectCrash(true);
        Debugger.get().countMillis("app_load_timer");
        Debugger.get().setDetectAnr(true);
        mActivityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, activity.getClass().getName() + " onCreate()");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, activity.getClass().getName() + " onStart()");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, activity.getClass().getName() + " onResume()");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, activity.getClass().getName() + " onPause()");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, activity.getClass().getName() + " onStop()");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, activity.getClass().getName() + " onSaveInstance()");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, activity.getClass().getName() + " Destroy()");
            }
        };
        this.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public void onCreate() {
        // mIsMainProcess is set in attachBaseContext, which runs before onCreate. Only the main
        // process calls super.onCreate and the full startup.
        if (mIsMainProcess) {
            super.onCreate();
            doCreate();
            webViewSetPath(getAttachContext());
        } else {
            // Stays null when the main process is detected, so a non-main process forwards
            // onCreate only to the reflectively attached reader app.
            if (mDkReaderEInk != null) {
                mDkReaderEInk.onCreate();
                webViewSetPath(getAttachContext());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void webViewSetPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String process = getProcessName();
            // Gives each process its own WebView data directory by using the process name as the
            // suffix. Android requires separate directories when several processes use WebView.
            WebView.setDataDirectorySuffix(process);
            Log.d(TAG, "webViewSetPath: " + process);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run after super.attachBaseContext, because isMainProcess needs the package name and
        // the activity manager service from the attached context.
        mIsMainProcess = DkAppUtils.isMainProcess(this);
        if (!mIsMainProcess) {
            initEInkApp();
        }
    }

    private void initEInkApp() {
        mDkReaderEInk = new DkReaderEInk();
        try {
            // Calls the framework's hidden Application.attach on the new DkReaderEInk, so it has a
            // base context like a framework-created app. On any exception it stays unattached.
            Method method = Application.class.getDeclaredMethod("attach", Context.class);
            if (null != method) {
                method.setAccessible(true);
                method.invoke(mDkReaderEInk, getBaseContext());
            }
        } catch (Exception e) {
        }
    }

    private void doCreate() {
        UiUtils.setDurationScale(0);
        // doCreate is where mConfig gets assigned, so isWebAccessConfirmed and
        // setWebAccessConfirmed need main-process onCreate to have run first.
        mConfig = getSharedPreferences("config", MODE_PRIVATE);

        final boolean webAccessConfirmed = isWebAccessConfirmed();

        HomePrivacyManager.startup(this);
        DkHomeEnv.startup(this);

        NetworkMonitor.startup(this);

        AccountManager.startup(this);

        WebSession.setConnectionEnabled(webAccessConfirmed);
        // AccountManager must start first because PersonalPrefs and the background services take
        // AccountManager.get().
        PersonalPrefs.startup(this, AccountManager.get());

        // Store cache, feedback and client factory start off the main thread. The app is marked
        // ready only after these three, so tasks queued through runWhenAppReady can rely on them.
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                DkStoreCacheManager.startup(DkHomeApp.this, AccountManager.get(), PersonalPrefs.get());
                UserFeedbackManager.startup(DkHomeApp.this, AccountManager.get());
                DkClientFactory.startup(DkHomeApp.this);

                DkHomeApp.this.mAppReady = true;
                // Posts the drain to the main thread, so queued tasks run there and in the order
                // they were queued.
                DkHomeApp.this.runOnReadyTasks();

                WebSession.setLogger(new Logger());

                HomePushManager.startup();
                if (ReaderEnv.supportXiaoAiInput()) {
                    XiaoAiWrapper.startup(getAttachContext());
                }
                HomeKeyEventManager.startup(getAttachContext());
            }
        });
        // These four run on the main thread, possibly while the background startup is still going.
        HomeServerUriConfig.startup(DkHomeEnv.get());
        Reporter.startup();
        StoreUtilsImpl.startup();
        UmengManager.startup();
    }

    public File getLogFile(String fileNameHead) {
        // Minute-resolution timestamp in the default locale. The kk pattern counts hours from 01
        // to 24, so midnight shows as 24.
        final String date = new SimpleDateFormat("yyyyMMddkkmm", Locale
                .getDefault()).format(new Date(System.currentTimeMillis()));

        // Locale.US keeps the pid digits in ASCII whatever the default locale is.
        return new File(mDiagnosticDir, String.format(Locale.US,
                "%s.%s.%d.log", fileNameHead, date, android.os.Process.myPid()));
    }

    public static DkHomeApp get() {
        return (DkHomeApp) ManagedApp.get();
    }

    @Override
    public boolean isWebAccessConfirmed() {
        // False until the user confirms, which keeps WebSession connections off from doCreate
        // onward.
        return mConfig.getBoolean("web_access_confirmed", false);
    }

    public void setWebAccessConfirmed(boolean confirmed) {
        SharedPreferences.Editor editor = mConfig.edit();
        editor.putBoolean("web_access_confirmed", confirmed);
        // apply() writes asynchronously, but the in-memory value is updated at once, so
        // isWebAccessConfirmed reads true right away.
        editor.apply();

        if (confirmed) {
            final Runnable flag = new Runnable() {
                @Override
                public void run() {
                    WebSession.setConnectionEnabled(true);
                }
            };
            runWhenAppReady(flag);

            // Agreeing drains the queue only once the background startup has marked the app
            // ready; until then the background startup drains it.
            runOnAppReady();
        }
    }

    /**
     * Runs the task on the main thread once the application is ready,
     * or queues it until then.
     *
     * @param runnable The task to run when the application is ready
     */
    public void runWhenAppReady(final Runnable runnable) {
        // A null task is ignored rather than queued.
        if (runnable == null) {
            return;
        }

        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked when the posted runnable runs on the main thread, not when
                // the task is submitted. A task posted before readiness and run after it executes
                // directly.
                if (mAppReady) {
                    runnable.run();
                } else {
                    mAppReadyRunList.add(runnable);
                }
            }
        });
    }

    public int getVersionCode() {
        final PackageManager pm = getPackageManager();
        try {
            return pm.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            // ignore
        }
        // Returns 0 when the package information cannot be read.
        return 0;
    }

    private void runOnReadyTasks() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                for (Runnable task : mAppReadyRunList) {
                    task.run();
                }

                // Clearing after the loop makes each queued task run exactly once. Tasks that call
                // runWhenAppReady only post new work, so the list is not changed during the loop.
                mAppReadyRunList.clear();
            }
        });
    }

    private void runOnAppReady() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (isWebAccessConfirmed() && DkHomeApp.this.mAppReady) {
                    DkHomeApp.this.mAppReady = true;
                    DkHomeApp.this.runOnReadyTasks();
                }
            }
        });
    }

    @Override
    public String getDeviceIdPrefix() {
        return "D107";
    }

    public String getAppId() {
        return "MiReader";
    }

    public String getAppName() {
        return "MiReader";
    }

    public String getMiAppId() {
        return "YOUR_MI_APP_ID";
    }

    public String getMiAppKey() {
        return "YOUR_MI_APP_KEY";
    }

    @Override
    public Context getAttachContext() {
        // The application itself serves as the attach context, in the main process and in the
        // others.
        return this;
    }

    /**
     * Looks a feature up among the application's global features.
     */
    public <T extends Feature> T queryFeature(Class<T> featureClass) {
        // Looks the feature up through the ManagedContext wrapping the base context, so it
        // searches the application-level features.
        return ManagedContext.of(getBaseContext()).queryFeature(featureClass);
    }
}
