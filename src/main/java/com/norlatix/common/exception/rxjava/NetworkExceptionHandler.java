package com.norlatix.common.exception.rxjava;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Notes a network failure (errcode 3) in the dispatch; subclasses may take the error themselves.
 */
public class NetworkExceptionHandler implements ExceptionDispatcher.Handler {
    private final Context mContext;

    public NetworkExceptionHandler(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean handle(Throwable throwable, Bundle out, ExceptionDispatcher dispatcher) {
        if (throwable instanceof IOException) {
            out.putInt("errcode", 3);
            if (!out.containsKey("errDesc") && throwable.getMessage() != null) {
                out.putString("errDesc", throwable.getMessage());
            }
        }
        return false;
    }
}
