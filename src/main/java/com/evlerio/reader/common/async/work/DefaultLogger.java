package com.evlerio.reader.common.async.work;

import android.util.Log;

/**
 * Writes the background jobs' log to the system log.
 */
public class DefaultLogger implements IAsyncWorkLogger {
    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable cause) {
        Log.e(tag, msg, cause);
    }
}
