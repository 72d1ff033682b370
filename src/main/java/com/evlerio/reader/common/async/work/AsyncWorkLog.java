/*
 * Static logging entry point that forwards each call to one replaceable IAsyncWorkLogger, which is
 * a DefaultLogger until setLoggger swaps it.
 */
package com.evlerio.reader.common.async.work;

public abstract class AsyncWorkLog {
    private static IAsyncWorkLogger sLogger = new DefaultLogger();

    private AsyncWorkLog() {
    }

    public static void setLoggger(IAsyncWorkLogger logger) {
        // No null check: passing null makes every later forwarding call throw
        // NullPointerException.
        sLogger = logger;
    }

    public static void d(String tag, String msg) {
        sLogger.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable cause) {
        sLogger.e(tag, msg, cause);
    }

    public static void e(String tag, String msg) {
        sLogger.e(tag, msg);
    }
}
