package com.evlerio.reader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.webservices.WebSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The reader process's application base: device traits (e-ink, HD, ...), the web access consent
 * shared with the home process (the "config" preferences), and three start phases with their
 * queues: pre-ready (the managers exist), ready (the background start finished) and UI-ready (the
 * first screen was shown). Runnables queued for a phase run on the main thread once it is reached,
 * or at once after that.
 */
public abstract class DkApp extends ManagedApp implements DkBase {
    private static final String PREFS_CONFIG = "config";
    private static final String KEY_WEB_ACCESS_CONFIRMED = "web_access_confirmed";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_USER_CHOSEN_LOCALE = "user_chosen_locale";
    private static final String KEY_CAMERA_PERMISSION_CONFIRMED = "camera_permission_confirmed";

    private static DkApp sDkApp = null;

    private final LinkedList<Runnable> mPreReadyRunList = new LinkedList<>();
    private final LinkedList<Runnable> mReadyRunList = new LinkedList<>();
    private final LinkedList<Runnable> mUiReadyRunList = new LinkedList<>();
    private boolean mPreReady = false;
    private volatile boolean mReady = false;
    private boolean mUiReady = false;
    private long mLaunchTime = System.currentTimeMillis();
    private SharedPreferences mConfig;

    protected DkApp() {
        sDkApp = this;
    }

    public static DkApp get() {
        return sDkApp;
    }

    // ---- activity callbacks when this app is hosted by another Application object

    /**
     * Callbacks registered on this app. No initializer on purpose: the base constructor already
     * registers one before the fields of this class are initialized.
     */
    private java.util.ArrayList<ActivityLifecycleCallbacks> mLifecycleCallbacks;
    private Application mHostApp;

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
        synchronized (this) {
            if (mLifecycleCallbacks == null) {
                mLifecycleCallbacks = new java.util.ArrayList<>();
            }
            mLifecycleCallbacks.add(callback);
        }
        if (mHostApp != null) {
            mHostApp.registerActivityLifecycleCallbacks(callback);
        }
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.unregisterActivityLifecycleCallbacks(callback);
        synchronized (this) {
            if (mLifecycleCallbacks != null) {
                mLifecycleCallbacks.remove(callback);
            }
        }
        if (mHostApp != null) {
            mHostApp.unregisterActivityLifecycleCallbacks(callback);
        }
    }

    /**
     * When the process's registered Application is another object that made this one and handed
     * it its context (the reader process of a combined app), the activities report to that one:
     * the callbacks registered here are registered there too, so this app sees its activities.
     */
    private void attachToHostApp() {
        if (mHostApp != null) {
            return;
        }
        final Context appContext = getBaseContext() == null ? null : getBaseContext().getApplicationContext();
        if (!(appContext instanceof Application) || appContext == this) {
            return;
        }
        mHostApp = (Application) appContext;
        final java.util.ArrayList<ActivityLifecycleCallbacks> callbacks;
        synchronized (this) {
            callbacks = mLifecycleCallbacks == null ? new java.util.ArrayList<ActivityLifecycleCallbacks>()
                    : new java.util.ArrayList<>(mLifecycleCallbacks);
        }
        for (ActivityLifecycleCallbacks callback : callbacks) {
            mHostApp.registerActivityLifecycleCallbacks(callback);
        }
    }

    /** The Application object the system knows for this process (this one unless hosted). */
    public Application getHostApp() {
        return mHostApp != null ? mHostApp : this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sDkApp = this;
        attachToHostApp();
        mConfig = getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The first screen the user sees makes the UI ready.
                setReadyToSee();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    protected SharedPreferences getConfig() {
        // Asked again each time, so the file is reloaded when the other process changed it.
        mConfig = getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return mConfig;
    }

    // ---- traits of the device and the build

    public boolean forEInk() {
        return false;
    }

    public boolean forHd() {
        return false;
    }

    public boolean forCommunity() {
        return false;
    }

    public boolean forMoan() {
        return false;
    }

    public boolean inCtaMode() {
        return false;
    }

    /**
     * The factor the activities scale their density by; 1 keeps the device's density.
     */
    public float uiScaleRate() {
        return 1.f;
    }

    public String[] getFontAssets() {
        return new String[0];
    }

    public boolean supportWxPay() {
        return false;
    }

    public boolean supportPush() {
        return false;
    }

    public int supportAdSdkVersion() {
        return 0;
    }

    public String getWxAppKey() {
        return "";
    }

    public String getMiAppId() {
        return "";
    }

    public String getMiAppKey() {
        return "";
    }

    /**
     * The ad slots of the reading pages; none unless a build names some.
     */
    public String[] getReadingPageAdIds() {
        return new String[0];
    }

    private Class<? extends Activity> mMainActivityClass = null;

    /**
     * The reader's main screen: {@link DkMainActivity} when the build declares it, else the
     * activity of this package that opens the shelf route (evlerio-reader://bookshelf).
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Activity> getMainActivityClass() {
        if (mMainActivityClass != null) {
            return mMainActivityClass;
        }
        Class<? extends Activity> found = DkMainActivity.class;
        try {
            final android.content.pm.PackageManager pm = getPackageManager();
            boolean declared;
            try {
                pm.getActivityInfo(new android.content.ComponentName(getPackageName(), DkMainActivity.class.getName()), 0);
                declared = true;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                declared = false;
            }
            if (!declared) {
                final android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("evlerio-reader://bookshelf")).setPackage(getPackageName());
                final android.content.pm.ResolveInfo info = pm.resolveActivity(intent, 0);
                if (info != null && info.activityInfo != null) {
                    final Class<?> cls = Class.forName(info.activityInfo.name, false, getClassLoader());
                    if (Activity.class.isAssignableFrom(cls)) {
                        found = (Class<? extends Activity>) cls;
                    }
                }
            }
        } catch (Throwable e) {
            // keep the default
        }
        mMainActivityClass = found;
        return found;
    }

    @Override
    public Context getAttachContext() {
        return this;
    }

    public ManagedActivity getTopManagedActivity() {
        final Activity activity = getTopActivity();
        return activity instanceof ManagedActivity ? (ManagedActivity) activity : null;
    }

    // ---- contexts

    /**
     * The context web pages are shown in; by default the given one.
     */
    public ManagedContextBase webContext(ManagedContextBase context) {
        return context;
    }

    /**
     * Wraps the context so its resources use the device's own density instead of the scaled one
     * the activities apply.
     */
    public Context noDensityScaleContext(final Context context) {
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        final int deviceDpi = Resources.getSystem().getConfiguration().densityDpi;
        if (deviceDpi <= 0 || deviceDpi == configuration.densityDpi) {
            return context;
        }
        configuration.densityDpi = deviceDpi;
        final Resources resources = context.createConfigurationContext(configuration).getResources();
        return new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    // ---- consent and user choices

    @Override
    public boolean isWebAccessConfirmed() {
        return getConfig().getBoolean(KEY_WEB_ACCESS_CONFIRMED, false);
    }

    /**
     * Web access is on once the user confirmed it (in either process).
     */
    public boolean isWebAccessEnabled() {
        return isWebAccessConfirmed();
    }

    public void setWebAccessConfirmed(boolean confirmed) {
        getConfig().edit().putBoolean(KEY_WEB_ACCESS_CONFIRMED, confirmed).apply();
        WebSession.setConnectionEnabled(confirmed);
    }

    public boolean getAutoLogin() {
        return getConfig().getBoolean(KEY_AUTO_LOGIN, true);
    }

    public void setAutoLogin(boolean autoLogin) {
        getConfig().edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).apply();
    }

    /**
     * The language the user picked in the settings, or null to follow the system.
     */
    public Locale getUserChosenLocale() {
        final String tag = getConfig().getString(KEY_USER_CHOSEN_LOCALE, "");
        return TextUtils.isEmpty(tag) ? null : Locale.forLanguageTag(tag);
    }

    public void setUserChosenLocale(Locale locale) {
        getConfig().edit().putString(KEY_USER_CHOSEN_LOCALE, locale == null ? "" : locale.toLanguageTag()).apply();
    }

    public boolean isCameraPermissionConfirmed() {
        return getConfig().getBoolean(KEY_CAMERA_PERMISSION_CONFIRMED, false);
    }

    public void setCameraPermissionConfirmed() {
        getConfig().edit().putBoolean(KEY_CAMERA_PERMISSION_CONFIRMED, true).apply();
    }

    // ---- diagnostics

    public File getDiagnosticDirectory() {
        final File dir = new File(getFilesDir(), "Diagnostic");
        dir.mkdirs();
        return dir;
    }

    public File getLogFile(String fileNameHead) {
        final String date = new SimpleDateFormat("yyyyMMddkkmm", Locale.getDefault()).format(new Date());
        return new File(getDiagnosticDirectory(), String.format(Locale.US, "%s.%s.%d.log",
                fileNameHead, date, android.os.Process.myPid()));
    }

    /**
     * Called by the first screen when its content is shown; returns the milliseconds since the
     * application started.
     */
    public long monitorLaunchEnd(Object screen) {
        return System.currentTimeMillis() - mLaunchTime;
    }

    // ---- start phases

    public boolean isReady() {
        return mReady;
    }

    public void runPreReady(Runnable runnable) {
        enqueue(runnable, mPreReadyRunList, 0);
    }

    public void runWhenAppReady(Runnable runnable) {
        enqueue(runnable, mReadyRunList, 1);
    }

    public void runWhenUiReady(Runnable runnable) {
        enqueue(runnable, mUiReadyRunList, 2);
    }

    /**
     * Marks the managers as created: runs the pre-ready queue.
     */
    protected void setPreReady() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mPreReady = true;
                drain(mPreReadyRunList);
            }
        });
    }

    /**
     * Marks the start as finished: runs the pre-ready queue if not yet, then the ready queue.
     */
    protected void setReady() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mPreReady = true;
                drain(mPreReadyRunList);
                mReady = true;
                drain(mReadyRunList);
                if (mUiReady) {
                    drain(mUiReadyRunList);
                }
            }
        });
    }

    /**
     * Marks the first screen as shown: the UI-ready queue runs once the app is ready too.
     */
    public void setReadyToSee() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mUiReady = true;
                if (mReady) {
                    drain(mUiReadyRunList);
                }
            }
        });
    }

    private void enqueue(final Runnable runnable, final LinkedList<Runnable> list, final int phase) {
        if (runnable == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                final boolean reached = phase == 0 ? mPreReady : (phase == 1 ? mReady : mReady && mUiReady);
                if (reached) {
                    runnable.run();
                } else {
                    list.add(runnable);
                }
            }
        });
    }

    private static void drain(LinkedList<Runnable> list) {
        while (!list.isEmpty()) {
            list.removeFirst().run();
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            runnable.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
        }
    }
}
