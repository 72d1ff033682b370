/*
 * Fans each outcome out to a changeable list of sub-callbacks, passing the same result, or error
 * code and message, to each in the order they were added. The copy-on-write list lets callbacks be
 * added, removed or cleared, even from inside a callback, while a notification loop is running.
 * That loop keeps iterating the snapshot it started with.
 */
package com.evlerio.reader.common.async.callback;

import java.util.concurrent.CopyOnWriteArrayList;

public class AsyncOperationCompositeCallback<TResult> implements AsyncOperationCallback<TResult> {
    /**
     * Duplicates are allowed: a callback added twice is called twice, and removeCallback drops
     * only its first occurrence.
     */
    private final CopyOnWriteArrayList<AsyncOperationCallback<TResult>> mSubCallbacks;

    public AsyncOperationCompositeCallback() {
        mSubCallbacks = new CopyOnWriteArrayList<AsyncOperationCallback<TResult>>();
    }

    /**
     * 判断是否为空。
     *
     * @return 子操作回调为空时返回true，否则返回false。
     */
    public boolean isEmpty() {
        return mSubCallbacks.isEmpty();
    }

    /**
     * 添加子操作回调。
     *
     * @param callback 要添加的回调。
     */
    public void addCallback(AsyncOperationCallback<TResult> callback) {
        mSubCallbacks.add(callback);
    }

    /**
     * 移除子操作回调。
     *
     * @param callback 要移除的回调。
     */
    public void removeCallback(AsyncOperationCallback<TResult> callback) {
        mSubCallbacks.remove(callback);
    }

    /**
     * 移除所有子操作回调。
     */
    public void clear() {
        mSubCallbacks.clear();
    }

    @Override
    public void onSucceeded(TResult result) {
        // With no sub-callbacks, every outcome is silently dropped, which isEmpty lets callers
        // check beforehand.
        for (AsyncOperationCallback<TResult> callback : mSubCallbacks) {
            callback.onSucceeded(result);
        }
    }

    @Override
    public void onFailed(int error, String msg) {
        for (AsyncOperationCallback<TResult> callback : mSubCallbacks) {
            callback.onFailed(error, msg);
        }
    }

    @Override
    public void onCanceled() {
        for (AsyncOperationCallback<TResult> callback : mSubCallbacks) {
            callback.onCanceled();
        }
    }
}
