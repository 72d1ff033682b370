/*
 * Gives the event key under which a launch ending here is reported; `UserLaunchToStoreMonitor`
 * skips a null destination or an empty key.
 */
package com.evlerio.reader.monitor;

public interface LaunchDestination {
    String logKey();
}
