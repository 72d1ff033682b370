// Stand-in for the Xiaomi analytics SDK: hands out named trackers that record ad actions in memory.
package com.xiaomi.analytics;

import android.content.Context;

import java.util.HashMap;

public class Analytics {
    private static Analytics sInstance;

    private final HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private volatile boolean mDebugOn = false;

    private Analytics(Context context) {
    }

    public static synchronized Analytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics(context);
        }
        return sInstance;
    }

    public void setDebugOn(boolean debugOn) {
        mDebugOn = debugOn;
    }

    public boolean isDebugOn() {
        return mDebugOn;
    }

    public synchronized Tracker getTracker(String configKey) {
        Tracker tracker = mTrackers.get(configKey);
        if (tracker == null) {
            tracker = new Tracker(configKey);
            mTrackers.put(configKey, tracker);
        }
        return tracker;
    }
}
