package com.norlatix.common.exception.rxjava;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands an error to its registered handlers in turn until one takes it.
 */
public class ExceptionDispatcher {
    public interface Handler {
        boolean handle(Throwable throwable, Bundle out, ExceptionDispatcher dispatcher);
    }

    private final List<Handler> mHandlers = new ArrayList<>();

    public void register(Handler handler) {
        mHandlers.add(handler);
    }

    /**
     * True when a handler took the error; out collects what they learned (errcode, errDesc).
     */
    public boolean dispatch(Throwable throwable, Bundle out) {
        for (Handler handler : mHandlers) {
            if (handler.handle(throwable, out, this)) {
                return true;
            }
        }
        return false;
    }
}
