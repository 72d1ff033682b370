/*
 * Chooses the monitor by install state: a fresh install gets the newbie event key, and any other
 * install gets the user key.
 */
package com.evlerio.reader.monitor.store;

import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.statistic.UmengManager;

public class StoreLoadMonitorFactory {

    public StoreLoadMonitor createMonitor(ReaderEnv env, UmengManager umengManager) {
        if (env.isFreshInstall()) {
            return new NewbieStoreLoadMonitor(umengManager);
        } else {
            return new UserStoreLoadMonitor(umengManager);
        }
    }
}
