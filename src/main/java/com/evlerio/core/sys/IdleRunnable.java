package com.evlerio.core.sys;

/**
 * Work run when a thread's message queue is idle.
 */
public interface IdleRunnable {
    /**
     * @return true to run again on the next idle, false to run only once.
     */
    boolean idleRun();
}
