package com.norlatix.common.base;

import android.os.Handler;
import android.os.Looper;

import com.norlatix.common.data.SortedParameter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks of a screen on a background thread and reports their start, progress and end on
 * the main thread; cancelAll stops them when the screen goes away.
 */
public class TaskManager {

    /**
     * A unit of background work with progress reports.
     */
    public abstract static class Task<Progress, Result> {
        private volatile boolean mCancelled = false;
        private volatile Object mRunToken;
        private volatile Listener<Progress, Result> mListener;

        protected abstract Result doInBackground(SortedParameter parameter);

        protected final void publishProgress(final Progress progress) {
            final Listener<Progress, Result> listener = mListener;
            if (listener != null) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(progress);
                    }
                });
            }
        }

        public void cancel() {
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }
    }

    interface Listener<Progress, Result> {
        void onStart();

        void onProgress(Progress progress);

        void onComplete(Result result);

        void onCancelled(Result result);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Set<Task<?, ?>> mRunning = ConcurrentHashMap.newKeySet();

    <Progress, Result> void run(final Task<Progress, Result> task, final SortedParameter parameter,
                                final Listener<Progress, Result> listener) {
        final Object token = new Object();
        task.mCancelled = false;
        task.mRunToken = token;
        task.mListener = listener;
        mRunning.add(task);
        listener.onStart();
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = task.isCancelled() || task.mRunToken != token
                        ? null : task.doInBackground(parameter);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.mRunToken == token) {
                            mRunning.remove(task);
                        }
                        if (task.isCancelled() || task.mRunToken != token) {
                            listener.onCancelled(result);
                        } else {
                            listener.onComplete(result);
                        }
                    }
                });
            }
        });
    }

    public void cancelAll() {
        for (Task<?, ?> task : mRunning) {
            task.cancel();
        }
        mExecutor.shutdown();
    }
}
