/*
 * Reports ad exposures and clicks as the "QA_AD" event, each with a one-entry map from the action
 * name to the ad id.
 */
package com.evlerio.reader.monitor;

import com.evlerio.reader.statistic.UmengManager;

import java.util.HashMap;

public class AdMonitor {
    private static final String EVENT_KEY = "QA_AD";
    private final UmengManager mUmengManager;

    public AdMonitor(UmengManager umengManager) {
        mUmengManager = umengManager;
    }

    public void onAdExpose(String id) {
        HashMap<String, String> eventMap = new HashMap<>();
        // The ad id is sent as given, as the map's value.
        eventMap.put("expose", id);
        mUmengManager.onEvent(EVENT_KEY, eventMap);
    }

    public void onAdClick(String id) {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("click", id);
        mUmengManager.onEvent(EVENT_KEY, eventMap);
    }
}
