/*
 * Adapter that implements every progress callback as a no-op, so subclasses override only the
 * events they care about.
 */
package com.evlerio.reader.common.async.work;

public abstract class AsyncWorkProgressListenerBase<TItem extends AsyncWorkItem> implements
        IAsyncWorkProgressListener<TItem> {
    @Override
    public void onStarted(TItem workItem) {
    }

    @Override
    public void onExecuting(TItem workItem) {
    }

    @Override
    public void onProgress(TItem workItem) {
    }

    @Override
    public void onPaused(TItem workItem) {
    }

    @Override
    public void onSucceeded(TItem workItem) {
    }

    @Override
    public void onCanceled(TItem workItem) {
    }

    @Override
    public CheckErrorResult onCheckError(TItem workItem, AsyncWorkItem.WorkExecutionResult suggestedExecResult) {
        // Subclasses that don't override onCheckError answer Ignored, and the suggested execution
        // result is not looked at here.
        return CheckErrorResult.Ignored;
    }

    @Override
    public void onFailed(TItem workItem) {
    }
}
