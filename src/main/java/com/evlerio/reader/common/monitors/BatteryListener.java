/*
 * Empty interface with no methods; BatteryMonitor does not implement or reference it.
 */
package com.evlerio.reader.common.monitors;

public interface BatteryListener {
}
