// Stand-in for the Xiaomi analytics SDK: a tracker keeps the actions tracked through it (bounded, newest last).
package com.xiaomi.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Tracker {
    private static final int MAX_RECORDS = 500;

    private final String mConfigKey;
    private final LinkedList<String> mRecords = new LinkedList<String>();

    Tracker(String configKey) {
        mConfigKey = configKey;
    }

    public void track(String packageName, AdAction action) {
        String line = packageName + " " + action;
        synchronized (mRecords) {
            mRecords.addLast(line);
            while (mRecords.size() > MAX_RECORDS) {
                mRecords.removeFirst();
            }
        }
        Log.d("Analytics", mConfigKey + ": " + line);
    }

    public List<String> getRecords() {
        synchronized (mRecords) {
            return new ArrayList<String>(mRecords);
        }
    }
}
