package com.evlerio.core.app;

/**
 * Holds the single instance of a {@link Singleton}. Reads and writes are visible across threads.
 */
public class SingletonWrapper<T> {
    private volatile T mValue = null;

    public SingletonWrapper() {
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
