/*
 * Wraps another callback and hands each outcome to MainThread.runLater as a Runnable that calls
 * the wrapped callback with the arguments captured at call time. Each method returns after
 * posting, without waiting for the wrapped callback to run.
 */
package com.evlerio.reader.common.async.callback;

import com.evlerio.core.sys.MainThread;

public class AsyncOperationMainThreadCallback<TResult> implements AsyncOperationCallback<TResult> {
    private final AsyncOperationCallback<TResult> mCallback;

    public AsyncOperationMainThreadCallback(AsyncOperationCallback<TResult> callback) {
        mCallback = callback;
    }

    @Override
    public void onSucceeded(final TResult result) {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                mCallback.onSucceeded(result);
            }
        });
    }

    @Override
    public void onFailed(final int error, final String msg) {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                mCallback.onFailed(error, msg);
            }
        });
    }

    @Override
    public void onCanceled() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                mCallback.onCanceled();
            }
        });
    }
}
