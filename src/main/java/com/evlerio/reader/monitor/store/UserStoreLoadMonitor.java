/*
 * Forwards both calls to a DkStoreLoadMonitor keyed QA_STORE_LOAD_USER, which the factory picks
 * when the install is not fresh.
 */
package com.evlerio.reader.monitor.store;

import com.evlerio.reader.statistic.UmengManager;

class UserStoreLoadMonitor implements StoreLoadMonitor {

    private static final String EVENT_KEY = "QA_STORE_LOAD_USER";
    /**
     * Each instance owns its own delegate, so the one-result limit applies per monitor object.
     */
    private final StoreLoadMonitor mStoreLoadMonitor;

    public UserStoreLoadMonitor(UmengManager umengManager) {
        mStoreLoadMonitor = new DkStoreLoadMonitor(umengManager, EVENT_KEY);
    }

    @Override
    public void startLoad() {
        mStoreLoadMonitor.startLoad();
    }

    @Override
    public void result(int result) {
        mStoreLoadMonitor.result(result);
    }
}
