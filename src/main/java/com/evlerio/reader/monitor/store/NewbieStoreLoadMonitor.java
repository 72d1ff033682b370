/*
 * Forwards both calls to a DkStoreLoadMonitor keyed QA_STORE_LOAD_NEWBIE, which the factory picks
 * on a fresh install, so those loads are counted apart from other installs.
 */
package com.evlerio.reader.monitor.store;

import com.evlerio.reader.statistic.UmengManager;

class NewbieStoreLoadMonitor implements StoreLoadMonitor {

    private static final String EVENT_KEY = "QA_STORE_LOAD_NEWBIE";
    private final StoreLoadMonitor mStoreLoadMonitor;

    public NewbieStoreLoadMonitor(UmengManager umengManager) {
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
