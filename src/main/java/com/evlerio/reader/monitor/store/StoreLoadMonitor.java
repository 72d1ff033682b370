/*
 * Timing contract for one store load: call startLoad when loading begins, then result with its
 * outcome code.
 */
package com.evlerio.reader.monitor.store;

public interface StoreLoadMonitor {

    void startLoad();

    void result(int result);
}
