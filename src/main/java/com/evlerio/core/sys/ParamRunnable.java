package com.evlerio.core.sys;

/**
 * A task that takes one value.
 */
public interface ParamRunnable<T> {
    void run(T param);
}
