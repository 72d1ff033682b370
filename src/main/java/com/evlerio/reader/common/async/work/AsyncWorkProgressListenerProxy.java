/*
 * Wraps a listener written for the wider item type TStubItem so it can be registered where a
 * listener for the narrower TItem is required. Because TItem extends TStubItem, each callback
 * hands the same item object straight to the wrapped listener.
 */
package com.evlerio.reader.common.async.work;

public class AsyncWorkProgressListenerProxy<TStubItem extends AsyncWorkItem, TItem extends TStubItem>
        implements IAsyncWorkProgressListener<TItem> {
    private final IAsyncWorkProgressListener<TStubItem> mStubListener;

    public AsyncWorkProgressListenerProxy(IAsyncWorkProgressListener<TStubItem> listener) {
        mStubListener = listener;
    }

    /**
     * Lets AsyncWorkProxy find an existing wrapper by comparing this reference with the caller's
     * listener.
     */
    public IAsyncWorkProgressListener<TStubItem> getStubListener() {
        return mStubListener;
    }

    @Override
    public void onStarted(TItem workItem) {
        mStubListener.onStarted(workItem);
    }

    @Override
    public void onExecuting(TItem workItem) {
        mStubListener.onExecuting(workItem);
    }

    @Override
    public void onProgress(TItem workItem) {
        mStubListener.onProgress(workItem);
    }

    @Override
    public void onPaused(TItem workItem) {
        mStubListener.onPaused(workItem);
    }

    @Override
    public void onSucceeded(TItem workItem) {
        mStubListener.onSucceeded(workItem);
    }

    @Override
    public void onCanceled(TItem workItem) {
        mStubListener.onCanceled(workItem);
    }

    @Override
    public CheckErrorResult onCheckError(TItem workItem, AsyncWorkItem.WorkExecutionResult suggestedExecResult) {
        // The wrapped listener's answer is returned unchanged, so its decision reaches whoever
        // raised the error check.
        return mStubListener.onCheckError(workItem, suggestedExecResult);
    }

    @Override
    public void onFailed(TItem workItem) {
        mStubListener.onFailed(workItem);
    }
}
