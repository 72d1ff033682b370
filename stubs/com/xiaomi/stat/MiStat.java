// Stand-in for the Xiaomi stat SDK: events, page spans and network events are recorded in memory (a bounded
// list, newest last) and written to the log; nothing is uploaded and no call blocks.
package com.xiaomi.stat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MiStat {
    private static final String TAG = "MiStat";
    private static final int MAX_RECORDS = 1000;

    private static final LinkedList<String> sRecords = new LinkedList<String>();
    private static volatile boolean sInitialized = false;
    private static volatile String sAppId;
    private static volatile int sUploadNetworkType;
    private static volatile int sUploadInterval;
    private static volatile boolean sExceptionCatcherEnabled;

    public static void initialize(Context context, String appId, String appKey, boolean useSystemUploading,
                                  String channel) {
        sAppId = appId;
        sInitialized = true;
        record("init " + appId + " channel=" + channel);
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setUploadNetworkType(int type) {
        sUploadNetworkType = type;
    }

    public static void setUploadInterval(int seconds) {
        sUploadInterval = seconds;
    }

    public static void setExceptionCatcherEnabled(boolean enabled) {
        sExceptionCatcherEnabled = enabled;
    }

    public static void trackEvent(String eventName) {
        record("event " + eventName);
    }

    public static void trackEvent(String eventName, MiStatParams params) {
        record("event " + eventName + (params == null ? "" : " " + params));
    }

    public static void trackPageStart(String pageName) {
        record("page_start " + pageName);
    }

    public static void trackPageEnd(String pageName) {
        record("page_end " + pageName);
    }

    public static void trackNetAvaliable(NetAvailableEvent event) {
        record("net " + event);
    }

    /**
     * The records kept so far, oldest first.
     */
    public static List<String> getRecords() {
        synchronized (sRecords) {
            return new ArrayList<String>(sRecords);
        }
    }

    private static void record(String line) {
        synchronized (sRecords) {
            sRecords.addLast(line);
            while (sRecords.size() > MAX_RECORDS) {
                sRecords.removeFirst();
            }
        }
        Log.d(TAG, line);
    }
}
