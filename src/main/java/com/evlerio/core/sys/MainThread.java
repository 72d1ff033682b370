package com.evlerio.core.sys;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the main thread through its looper.
 */
public class MainThread {
    public static final Handler mHandler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    /**
     * Whether the caller runs on the main thread.
     */
    public static boolean is() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Thread get() {
        return Looper.getMainLooper().getThread();
    }

    /**
     * Runs the task at once when called on the main thread, else posts it there.
     */
    public static void run(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (is()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Posts the task to the main thread, behind the work already queued.
     */
    public static void runLater(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        mHandler.post(runnable);
    }

    public static void runLater(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        mHandler.postDelayed(runnable, Math.max(0, delayMillis));
    }

    /**
     * Removes the posted task if it has not run yet.
     */
    public static void cancel(Runnable runnable) {
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Runs the task on the main thread when its queue is idle; the task runs again on later idles
     * while it returns true.
     */
    public static void runOnIdle(final IdleRunnable runnable) {
        if (runnable == null) {
            return;
        }
        run(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        return runnable.idleRun();
                    }
                });
            }
        });
    }

    /**
     * Calls the task on the main thread and waits for its result without giving in to
     * interruption (the interrupt is kept for the caller). An exception of the task is thrown
     * here.
     */
    public static <T> T callUninterruptibly(final Callable<T> callable) {
        if (is()) {
            try {
                return callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Throwable t) {
                    error[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (error[0] instanceof RuntimeException) {
            throw (RuntimeException) error[0];
        }
        if (error[0] instanceof Error) {
            throw (Error) error[0];
        }
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
