package com.evlerio.reader.common.async.callback;

/**
 * Receives how an asynchronous operation ended: success with a result, failure with a code and
 * message, or cancellation.
 */
public interface AsyncOperationCallback<TResult> {
    /**
     * 指示操作成功执行完毕。
     *
     * @param result
     *      操作执行的结果。
     */
    void onSucceeded(TResult result);

    /**
     * 指示操作执行失败。
     *
     * @param error
     *      错误代码。
     * @param msg
     *      错误消息。
     */
    void onFailed(int error, String msg);

    /**
     * 指示操作执行被取消。
     */
    void onCanceled();
}
