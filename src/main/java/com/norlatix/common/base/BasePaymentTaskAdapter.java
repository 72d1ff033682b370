package com.norlatix.common.base;

import android.content.Context;

/**
 * Runs a payment request: onPreConnection before it, onPostConnection after it (false stops the
 * handling), then handleSuccess, handleNetworkError or handleError.
 */
public abstract class BasePaymentTaskAdapter<TaskType extends BasePaymentTask<Progress, TaskResult>, Progress,
        TaskResult extends BasePaymentTask.Result> extends TaskAdapter<TaskType, Progress, TaskResult> {
    protected final Context mContext;

    public BasePaymentTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
        super(taskManager, task);
        mContext = context;
    }

    protected void onPreConnection() {
    }

    protected boolean onPostConnection() {
        return true;
    }

    protected abstract void handleSuccess(TaskResult result);

    protected void handleError(String errorMsg, int errorCode, TaskResult result) {
    }

    protected void handleNetworkError(int errorCode, int targetCode, TaskResult result) {
        handleError(result == null ? "" : result.mErrorDesc, errorCode, result);
    }

    @Override
    public void onTaskStart() {
        onPreConnection();
    }

    @Override
    public void onTaskComplete(TaskResult result) {
        if (!onPostConnection()) {
            return;
        }
        if (result != null && result.isSuccess()) {
            handleSuccess(result);
        } else if (result != null && result.mErrorCode == BasePaymentTask.ERROR_NETWORK) {
            handleNetworkError(result.mErrorCode, BasePaymentTask.ERROR_NETWORK, result);
        } else {
            handleError(result == null ? "" : result.mErrorDesc, result == null ? -1 : result.mErrorCode, result);
        }
    }

    @Override
    public void onTaskCancelled(TaskResult result) {
        onPostConnection();
    }
}
