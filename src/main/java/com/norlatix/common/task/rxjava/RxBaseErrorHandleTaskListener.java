package com.norlatix.common.task.rxjava;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.exception.rxjava.ExceptionDispatcher;

import rx.Subscriber;

/**
 * Hears a payment task: its result goes to handleSuccess; an error goes through the dispatcher's
 * handlers first and, if none takes it, to handleError.
 */
public abstract class RxBaseErrorHandleTaskListener<T> extends Subscriber<T> {
    private final Context mContext;
    private final ExceptionDispatcher mDispatcher = new ExceptionDispatcher();

    public RxBaseErrorHandleTaskListener(Context context) {
        mContext = context;
    }

    public ExceptionDispatcher getDispatcher() {
        return mDispatcher;
    }

    protected Context getContext() {
        return mContext;
    }

    protected abstract void handleError(int errorCode, String errorMessage, Throwable throwable);

    protected abstract void handleSuccess(T result);

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Bundle out = new Bundle();
        if (!mDispatcher.dispatch(e, out)) {
            handleError(out.getInt("errcode", -1), out.getString("errDesc", e.getMessage()), e);
        }
    }

    @Override
    public void onNext(T t) {
        handleSuccess(t);
    }
}
