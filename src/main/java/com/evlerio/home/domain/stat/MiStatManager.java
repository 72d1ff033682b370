/*
 * Forwards analytics events and page start/end tracking to the MiStat SDK, initialising it lazily
 * and only while enabled. Every action goes through runWhenLoaded: if the SDK can be initialised
 * the action runs at once, otherwise it is queued in mDelayedEventList. Queued actions are
 * replayed in order on the next successful load, for example after setEnabled(true). startup
 * creates the instance that get returns, and the constructor registers that instance for the app's
 * activity lifecycle callbacks.
 */
package com.evlerio.home.domain.stat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.home.DkHomeApp;
import com.xiaomi.stat.MiStat;
import com.xiaomi.stat.MiStatParams;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class MiStatManager implements Singleton, ActivityLifecycleMonitor {
    private static SingletonWrapper<MiStatManager> sWrapper = new SingletonWrapper<MiStatManager>();

    private static final int UPLOAD_TIME_INTERNAL = 90;

    private final DkHomeApp mApp;
    private final LinkedList<Runnable> mDelayedEventList = new LinkedList<Runnable>();

    private boolean mEnabled;
    private boolean mMiStatInited = false;

    /**
     * Initialisation is tried immediately; when disabled, the SDK stays uninitialised until
     * setEnabled(true).
     */
    public MiStatManager(DkHomeApp app, boolean enabled) {
        mApp = app;
        mEnabled = enabled;
        mApp.addActivityLifecycleMonitor(this);

        initMiStatAgent();
    }

    public static MiStatManager get() {
        return sWrapper.get();
    }

    public static void startup(DkHomeApp app, boolean enabled) {
        sWrapper.set(new MiStatManager(app, enabled));
    }

    /**
     * Only a real change calls loadMiStatAgent. Enabling initialises the SDK and flushes queued
     * events; disabling makes the load return false, so later events are queued.
     */
    public void setEnabled(boolean enabled) {
        if (mEnabled != enabled) {
            mEnabled = enabled;
            loadMiStatAgent();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /**
     * Category and name are joined with an underscore, so "shelf" and "open" are sent as
     * "shelf_open"; errors from the SDK are swallowed.
     */
    public void onMiEvent(final String category, final String eventName, final MiStatParams params) {
        runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                try {
                    MiStat.trackEvent(category + "_" + eventName, params);
                } catch (Throwable throwable) {
                }
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A weak reference keeps a queued action from holding the activity alive; if the activity
        // is collected before replay, its page end is dropped.
        final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
        runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }

                try {
                    MiStat.trackPageEnd(activity.getClass().getName());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The page is identified by the activity's fully qualified class name, matching the name
        // passed to trackPageEnd.
        final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
        runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }

                try {
                    MiStat.trackPageStart(activity.getClass().getName());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying any activity discards every queued action, including those queued for other
        // activities.
        mDelayedEventList.clear();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * When loaded, the action runs on the calling thread while this instance's lock is held.
     */
    private synchronized void runWhenLoaded(Runnable action) {
        if (loadMiStatAgent()) {
            action.run();
        } else {
            mDelayedEventList.add(action);
        }
    }

    /**
     * On success the queue is replayed in insertion order before returning true, so older events
     * reach the SDK before the current action.
     */
    private synchronized boolean loadMiStatAgent() {
        if (!initMiStatAgent()) {
            return false;
        } else if (!mDelayedEventList.isEmpty()) {
            Debugger.get().printLine(LogLevel.INFO, "MiStat", "send delayed events.");
            for (Runnable action : mDelayedEventList) {
                action.run();
            }
            mDelayedEventList.clear();
        }
        return true;
    }

    @SuppressLint("NewApi")
    private synchronized boolean initMiStatAgent() {
        // The enabled check comes before the init flag, so disabling after initialisation still
        // sends later events to the queue.
        if (!mEnabled) {
            return false;
        }

        if (mMiStatInited) {
            return true;
        }

        // mMiStatInited is set only after every SDK call returns normally; a throw leaves it
        // false, so the next action retries initialisation.
        try {
            MiStat.initialize(mApp, mApp.getMiAppId(), mApp.getMiAppKey(), false, "");
            MiStat.setUploadNetworkType(31);
            MiStat.setUploadInterval(UPLOAD_TIME_INTERNAL);
            MiStat.setExceptionCatcherEnabled(true);
            mMiStatInited = true;
            return true;
        } catch (Throwable t) {
            Debugger.get().printThrowable(LogLevel.ERROR, "MiStat", "MiStat init error", t);
            return false;
        }
    }

}
