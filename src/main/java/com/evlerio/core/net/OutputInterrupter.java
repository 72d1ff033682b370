package com.evlerio.core.net;

/**
 * Asked while an output runs whether it should stop.
 */
public interface OutputInterrupter {
    boolean interrupted();
}
