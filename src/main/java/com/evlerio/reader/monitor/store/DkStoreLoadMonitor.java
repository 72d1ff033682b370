/*
 * Reports one store page load to UmengManager under a single event key. startLoad records the
 * start time and sends a start event, and result sends the status along with the elapsed time.
 */
package com.evlerio.reader.monitor.store;

import com.evlerio.reader.monitor.MonitorUtils;
import com.evlerio.reader.statistic.UmengManager;

import java.util.HashMap;

class DkStoreLoadMonitor implements StoreLoadMonitor {

    private final String mEventKey;
    /**
     * Set by the first result. After that both methods return at once, so an instance reports at
     * most one result and later starts are ignored.
     */
    private boolean mSent = false;
    private final UmengManager mUmengManager;
    private long mStartTime = 0;
    public DkStoreLoadMonitor(UmengManager umengManager, String eventKey) {
        mUmengManager = umengManager;
        mEventKey = eventKey;
    }

    @Override
    public void startLoad() {
        if (mSent) {
            return;
        }

        mStartTime = System.currentTimeMillis();

        HashMap<String, String> params = new HashMap<>();
        params.put("start", "start");
        mUmengManager.onEvent(mEventKey, params);
    }

    @Override
    public void result(int result) {
        if (mSent) {
            return;
        }
        mSent = true;

        HashMap<String, String> params = new HashMap<>();

        // The int result is sent as its decimal string, e.g. 1 becomes "1".
        params.put("status", result + "");
        // Milliseconds since startLoad, e.g. 1500 when the result arrives 1.5 s after the start.
        long interval = System.currentTimeMillis() - mStartTime;
        params.put("interval", MonitorUtils.formatTimeToSimpleInt(interval));

        mUmengManager.onEvent(mEventKey, params);
    }
}
