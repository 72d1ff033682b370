package com.evlerio.core.sys;

/**
 * A task that takes one value.
 */
public abstract class ParamRunnable<T> {
    public abstract void run(T param);
}
