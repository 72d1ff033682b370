/*
 * Shared callback for Void operations that ignores success, failure and cancellation, reachable
 * through the static instance rather than new objects.
 */
package com.evlerio.reader.common.async.callback;

public final class AsyncOperationEmptyCallback implements AsyncOperationCallback<Void> {
    public static final AsyncOperationEmptyCallback instance = new AsyncOperationEmptyCallback();

    @Override
    public void onSucceeded(Void result) {
    }

    @Override
    public void onFailed(int error, String msg) {
    }

    @Override
    public void onCanceled() {
    }
}
