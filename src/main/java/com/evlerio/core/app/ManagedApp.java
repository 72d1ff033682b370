package com.evlerio.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application base. It knows the activities alive, the top one and whether the application
 * runs in the foreground, and holds the global features.
 */
public abstract class ManagedApp extends Application {
    private static volatile ManagedApp sInstance = null;

    /**
     * FOREGROUND: an activity is started; BACKGROUND: activities are alive but none is started;
     * UNDERGROUND: no activity is alive.
     */
    public enum RunningState {
        FOREGROUND,
        BACKGROUND,
        UNDERGROUND
    }

    public interface OnRunningStateChangedListener {
        void onRunningStateChanged(ManagedApp app, RunningState oldState, RunningState newState);
    }

    /**
     * The application's settings; subclasses open it.
     */
    protected SharedPreferences mConfig = null;

    private final LinkedList<Activity> mActivities = new LinkedList<Activity>();
    private final LinkedList<Activity> mStartedActivities = new LinkedList<Activity>();
    private RunningState mRunningState = RunningState.UNDERGROUND;
    private final CopyOnWriteArrayList<OnRunningStateChangedListener> mRunningStateListeners =
            new CopyOnWriteArrayList<OnRunningStateChangedListener>();
    private final CopyOnWriteArrayList<ActivityLifecycleMonitor> mLifecycleMonitors =
            new CopyOnWriteArrayList<ActivityLifecycleMonitor>();
    private ManagedContext mGlobalContext = null;

    private final ActivityLifecycleCallbacks mActivityTracker = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (mActivities) {
                mActivities.remove(activity);
                mActivities.addLast(activity);
            }
            updateRunningState();
            for (ActivityLifecycleMonitor monitor : mLifecycleMonitors) {
                monitor.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (mActivities) {
                if (!mActivities.contains(activity)) {
                    mActivities.addLast(activity);
                }
                if (!mStartedActivities.contains(activity)) {
                    mStartedActivities.add(activity);
                }
            }
            updateRunningState();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (mActivities) {
                // The resumed activity becomes the top one.
                mActivities.remove(activity);
                mActivities.addLast(activity);
            }
            for (ActivityLifecycleMonitor monitor : mLifecycleMonitors) {
                monitor.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityLifecycleMonitor monitor : mLifecycleMonitors) {
                monitor.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (mActivities) {
                mStartedActivities.remove(activity);
            }
            updateRunningState();
            for (ActivityLifecycleMonitor monitor : mLifecycleMonitors) {
                monitor.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (mActivities) {
                mActivities.remove(activity);
                mStartedActivities.remove(activity);
            }
            updateRunningState();
            for (ActivityLifecycleMonitor monitor : mLifecycleMonitors) {
                monitor.onActivityDestroyed(activity);
            }
        }
    };

    protected ManagedApp() {
        sInstance = this;
        registerActivityLifecycleCallbacks(mActivityTracker);
    }

    /**
     * The application instance of this process (the latest one created).
     */
    public static ManagedApp get() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    /**
     * The activity on top: the one resumed last among those alive, or null.
     */
    public Activity getTopActivity() {
        synchronized (mActivities) {
            for (int i = mActivities.size() - 1; i >= 0; --i) {
                Activity activity = mActivities.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
            return mActivities.isEmpty() ? null : mActivities.getLast();
        }
    }

    /**
     * The top activity among the managed ones, or null.
     */
    public ManagedActivity getTopManagedActivity() {
        synchronized (mActivities) {
            for (int i = mActivities.size() - 1; i >= 0; --i) {
                Activity activity = mActivities.get(i);
                if (activity instanceof ManagedActivity && !activity.isFinishing()) {
                    return (ManagedActivity) activity;
                }
            }
            return null;
        }
    }

    public RunningState getRunningState() {
        return mRunningState;
    }

    public void addOnRunningStateChangedListener(OnRunningStateChangedListener listener) {
        if (listener != null) {
            mRunningStateListeners.addIfAbsent(listener);
        }
    }

    public void removeOnRunningStateChangedListener(OnRunningStateChangedListener listener) {
        mRunningStateListeners.remove(listener);
    }

    public void addActivityLifecycleMonitor(ActivityLifecycleMonitor monitor) {
        if (monitor != null) {
            mLifecycleMonitors.addIfAbsent(monitor);
        }
    }

    public void removeActivityLifecycleMonitor(ActivityLifecycleMonitor monitor) {
        mLifecycleMonitors.remove(monitor);
    }

    public boolean isDebuggable() {
        ApplicationInfo info = getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The context this application was attached to.
     */
    public Context getAttachContext() {
        return this;
    }

    public abstract String getDeviceIdPrefix();

    public abstract boolean isWebAccessConfirmed();

    /**
     * The context holding the global features.
     */
    final synchronized ManagedContext getGlobalContext() {
        if (mGlobalContext == null) {
            mGlobalContext = new ManagedContext.GlobalContext(this);
        }
        return mGlobalContext;
    }

    /**
     * Activity events of an activity whose Application object is not this one (a second
     * application object created in code) are handed here by {@link ManagedActivity}.
     */
    final ActivityLifecycleCallbacks getActivityTracker() {
        return mActivityTracker;
    }

    private void updateRunningState() {
        RunningState newState;
        synchronized (mActivities) {
            if (!mStartedActivities.isEmpty()) {
                newState = RunningState.FOREGROUND;
            } else if (!mActivities.isEmpty()) {
                newState = RunningState.BACKGROUND;
            } else {
                newState = RunningState.UNDERGROUND;
            }
        }
        RunningState oldState = mRunningState;
        if (oldState == newState) {
            return;
        }
        mRunningState = newState;
        for (OnRunningStateChangedListener listener : mRunningStateListeners) {
            listener.onRunningStateChanged(this, oldState, newState);
        }
    }
}
