/*
 * Implements every callback method as a no-op, so subclasses override only the outcomes they need.
 */
package com.evlerio.reader.common.async.callback;

public class AsyncOperationCallbackBase<TResult> implements AsyncOperationCallback<TResult> {
    @Override
    public void onSucceeded(TResult result) {
    }

    @Override
    public void onFailed(int error, String msg) {
    }

    @Override
    public void onCanceled() {
    }
}
