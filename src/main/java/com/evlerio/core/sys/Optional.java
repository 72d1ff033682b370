package com.evlerio.core.sys;

/**
 * A value that may be missing; unlike null, a held null value counts as present.
 */
public class Optional<T> {
    private T mValue = null;
    private boolean mHasValue = false;

    public Optional() {
    }

    public Optional(T value) {
        mValue = value;
        mHasValue = true;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
        mHasValue = true;
    }

    public boolean hasValue() {
        return mHasValue;
    }

    /**
     * Whether a value is held and equals the given one.
     */
    public boolean equalsValue(T value) {
        if (!mHasValue) {
            return false;
        }
        return mValue == null ? value == null : mValue.equals(value);
    }

    public void clear() {
        mValue = null;
        mHasValue = false;
    }
}
