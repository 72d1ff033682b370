package com.evlerio.common;

import android.os.AsyncTask;

/**
 * Runs async tasks side by side on the shared pool, rather than one after another.
 */
public class AsyncTaskUtils {
    private AsyncTaskUtils() {
    }

    @SafeVarargs
    public static <Params> void exe(AsyncTask<Params, ?, ?> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
