package com.evlerio.core.sys;

/**
 * A task that may throw.
 */
public interface UnsafeRunnable {
    void run() throws Exception;
}
