package com.evlerio.core.sys;

/**
 * A name with a value, e.g. a request parameter.
 */
public class NamedValue<T> {
    private final String mName;
    private T mValue;

    public NamedValue(String name, T value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
