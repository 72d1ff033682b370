/*
 * Callbacks for a work's lifecycle. onCheckError returns a verdict, and the manager folds its
 * listeners' verdicts together, starting from Ignored.
 */
package com.evlerio.reader.common.async.work;

public interface IAsyncWorkProgressListener<TItem extends AsyncWorkItem> {
    enum CheckErrorResult {
        Ignored,
        Passed,
        Failed,
    }

    void onStarted(TItem item);

    void onExecuting(TItem item);

    void onProgress(TItem item);

    void onPaused(TItem item);

    void onSucceeded(TItem item);

    void onCanceled(TItem item);

    CheckErrorResult onCheckError(TItem item, AsyncWorkItem.WorkExecutionResult result);

    void onFailed(TItem item);
}
