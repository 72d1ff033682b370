package com.evlerio.core.sys;

import android.os.Looper;
import android.os.MessageQueue;

/**
 * Helpers acting on the calling thread.
 */
public class CurrentThread {
    private CurrentThread() {
    }

    public static Thread get() {
        return Thread.currentThread();
    }

    /**
     * Runs the task here and now; a null task is ignored.
     */
    public static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Sleeps; an interruption ends the sleep early and is kept for the caller.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the task when this thread's looper queue is idle (on the main thread when this thread
     * has no looper); again on later idles while it returns true.
     */
    public static void runOnIdle(final IdleRunnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == null) {
            MainThread.runOnIdle(runnable);
            return;
        }
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                return runnable.idleRun();
            }
        });
    }
}
