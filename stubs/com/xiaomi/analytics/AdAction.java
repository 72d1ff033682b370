// Stand-in for the Xiaomi analytics SDK: one ad event with its parameters and monitor URLs.
package com.xiaomi.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AdAction {
    private final String mEvent;
    private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();
    private final List<String> mAdMonitors = new ArrayList<String>();

    AdAction(String event) {
        mEvent = event;
    }

    public AdAction addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public AdAction addAdMonitor(List<String> urls) {
        if (urls != null) {
            mAdMonitors.addAll(urls);
        }
        return this;
    }

    public String getEvent() {
        return mEvent;
    }

    @Override
    public String toString() {
        return mEvent + " " + mParams + (mAdMonitors.isEmpty() ? "" : " monitors=" + mAdMonitors);
    }
}
