package com.evlerio.core.diagnostic;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * The process-wide debug log: assertions, timers, crash and stall (ANR) detection and
 * {@link Report} records.
 */
public class Debugger extends Logger {
    private static final String TAG = "debugger";
    private static final long ANR_TIMEOUT = 5000;
    private static final Debugger sInstance = new Debugger();

    private final HashMap<String, Long> mTimers = new HashMap<String, Long>();
    private final HashMap<String, Report> mRecords = new HashMap<String, Report>();
    private Thread.UncaughtExceptionHandler mPrevCrashHandler = null;
    private boolean mDetectCrash = false;
    private volatile boolean mDetectAnr = false;
    private Thread mAnrWatchdog = null;

    private Debugger() {
    }

    public static Debugger get() {
        return sInstance;
    }

    // ---- assertions ----

    /**
     * A false condition is logged with the caller's stack as an error.
     */
    public void assertTrue(boolean condition) {
        if (!condition) {
            printStackTrace(LogLevel.ERROR, TAG, "assertion failed");
        }
    }

    public void assertFalse(boolean condition) {
        assertTrue(!condition);
    }

    public void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            printStackTrace(LogLevel.ERROR, TAG, "not on the main thread: " + Thread.currentThread().getName());
        }
    }

    public void assertUnreachable() {
        printStackTrace(LogLevel.ERROR, TAG, "unreachable code reached");
    }

    // ---- timers ----

    /**
     * The first call for a name starts its timer and returns 0; later calls return the
     * milliseconds since then.
     */
    public long countMillis(String name) {
        long now = SystemClock.uptimeMillis();
        synchronized (mTimers) {
            Long start = mTimers.get(name);
            if (start == null) {
                mTimers.put(name, now);
                return 0;
            }
            long elapsed = now - start;
            printLine(LogLevel.INFO, TAG, "%s: %dms", name, elapsed);
            return elapsed;
        }
    }

    // ---- crash and ANR ----

    /**
     * Logs uncaught exceptions before the previous handler handles them.
     */
    public synchronized void setDetectCrash(boolean detect) {
        if (detect == mDetectCrash) {
            return;
        }
        mDetectCrash = detect;
        if (detect) {
            mPrevCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler prev = mPrevCrashHandler;
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    if (mDetectCrash) {
                        printThrowable(LogLevel.DISASTER, "crash", "uncaught exception in " + t.getName(), e);
                    }
                    if (prev != null) {
                        prev.uncaughtException(t, e);
                    }
                }
            });
        } else {
            Thread.setDefaultUncaughtExceptionHandler(mPrevCrashHandler);
            mPrevCrashHandler = null;
        }
    }

    /**
     * Watches the main thread: when it does not take a posted task for 5 s, its stack is logged.
     */
    public synchronized void setDetectAnr(boolean detect) {
        mDetectAnr = detect;
        if (!detect || mAnrWatchdog != null) {
            return;
        }
        mAnrWatchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler(Looper.getMainLooper());
                final long[] ticked = new long[1];
                boolean reported = false;
                while (mDetectAnr) {
                    final long posted = SystemClock.uptimeMillis();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ticked[0] = posted;
                        }
                    });
                    try {
                        Thread.sleep(ANR_TIMEOUT);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (ticked[0] != posted) {
                        if (!reported) {
                            reported = true;
                            Thread main = Looper.getMainLooper().getThread();
                            StringBuilder sb = new StringBuilder("main thread stalled for ")
                                    .append(ANR_TIMEOUT).append("ms\n");
                            for (StackTraceElement e : main.getStackTrace()) {
                                sb.append("    at ").append(e).append('\n');
                            }
                            printLine(LogLevel.WARNING, "anr", sb.toString());
                        }
                    } else {
                        reported = false;
                    }
                }
                synchronized (Debugger.this) {
                    mAnrWatchdog = null;
                }
            }
        }, "anr-watchdog");
        mAnrWatchdog.setDaemon(true);
        mAnrWatchdog.start();
    }

    // ---- records ----

    /**
     * Starts a report of the recorder's type under the key and lets the recorder fill it.
     */
    public <R extends Report> void startRecord(String key, Recorder<R> recorder) {
        R report = newReport(recorder);
        if (report == null) {
            return;
        }
        report.key = key;
        report.startMillis = SystemClock.uptimeMillis();
        synchronized (mRecords) {
            mRecords.put(recordKey(report.getClass(), key), report);
        }
        fill(report, recorder);
    }

    /**
     * Lets the recorder fill the running report of its type under the key, if there is one.
     */
    public <R extends Report> void updateRecord(String key, Recorder<R> recorder) {
        R report = runningReport(key, recorder, false);
        if (report != null) {
            fill(report, recorder);
        }
    }

    /**
     * Fills the running report a last time and finishes it.
     */
    public <R extends Report> void finishRecord(String key, Recorder<R> recorder) {
        R report = runningReport(key, recorder, true);
        if (report != null) {
            fill(report, recorder);
            report.finish();
        }
    }

    private <R extends Report> void fill(R report, Recorder<R> recorder) {
        report.elapsedMillis = SystemClock.uptimeMillis() - report.startMillis;
        try {
            recorder.fillRecord(report);
        } catch (Throwable t) {
            printThrowable(LogLevel.ERROR, TAG, "a recorder failed", t);
        }
    }

    @SuppressWarnings("unchecked")
    private <R extends Report> R runningReport(String key, Recorder<R> recorder, boolean remove) {
        Class<?> type = reportType(recorder);
        if (type == null) {
            return null;
        }
        synchronized (mRecords) {
            String k = recordKey(type, key);
            return (R) (remove ? mRecords.remove(k) : mRecords.get(k));
        }
    }

    @SuppressWarnings("unchecked")
    private <R extends Report> R newReport(Recorder<R> recorder) {
        Class<?> type = reportType(recorder);
        if (type == null) {
            return null;
        }
        try {
            java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return (R) ctor.newInstance();
        } catch (Exception e) {
            printThrowable(LogLevel.ERROR, TAG, "cannot make a report of " + type.getName(), e);
            return null;
        }
    }

    private static Class<?> reportType(Recorder<?> recorder) {
        for (Class<?> c = recorder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == Recorder.class) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
                if (arg instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) arg).getRawType();
                }
            }
        }
        return null;
    }

    private static String recordKey(Class<?> type, String key) {
        return type.getName() + "#" + (key == null ? "" : key);
    }

}
