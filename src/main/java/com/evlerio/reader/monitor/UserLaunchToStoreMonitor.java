/*
 * Times a launch from `start` to the native store UI loading and to the launch's end, sending each
 * as a "QA_LAUNCH_USER" event with the duration in bucketed seconds. Nothing is recorded when web
 * access is disabled. The first successful `launchEnd` sets a flag after which every method does
 * nothing.
 */
package com.evlerio.reader.monitor;

import android.text.TextUtils;

import com.evlerio.reader.statistic.UmengManager;

import java.util.HashMap;

public class UserLaunchToStoreMonitor {
    private static final String EVENT_KEY = "QA_LAUNCH_USER";
    private final UmengManager mUmengManager;
    private final boolean mWebAccessEnabled;
    /**
     * Zero until `start` runs; durations measured from 0 become epoch-sized and report as "30+".
     */
    private long mStartTime = 0;
    private long mNativeUiReadyTime = 0;
    /**
     * Set only by `launchEnd`, so `nativeUiLoaded` can report more than once before then.
     */
    private boolean mSent = false;

    public UserLaunchToStoreMonitor(UmengManager umengManager, boolean webAccessEnabled) {
        mUmengManager = umengManager;
        mWebAccessEnabled = webAccessEnabled;
    }

    public void start() {
        if (mSent || !mWebAccessEnabled) {
            return;
        }
        mStartTime = System.currentTimeMillis();
    }

    public void nativeUiLoaded() {
        if (mSent || !mWebAccessEnabled) {
            return;
        }
        mNativeUiReadyTime = System.currentTimeMillis();
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("store_controller_loaded", MonitorUtils.formatTimeToSimpleInt(
                mNativeUiReadyTime - mStartTime));
        mUmengManager.onEvent(EVENT_KEY, eventMap);
    }

    public void launchEnd(LaunchDestination destination) {
        // An unusable destination returns before `mSent` is set, so a later call can still report.
        if (destination == null || TextUtils.isEmpty(destination.logKey())) {
            return;
        }
        if (mSent || !mWebAccessEnabled) {
            return;
        }
        // Set before sending, so any later call is ignored even if this report fails.
        mSent = true;
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put(destination.logKey(), MonitorUtils.formatTimeToSimpleInt(
                System.currentTimeMillis() - mStartTime));
        mUmengManager.onEvent(EVENT_KEY, eventMap);
    }
}
