package com.evlerio.reader.common.cache;

/**
 * One entry of a {@link Cache}: its key and value, how many users hold it, and whether it was
 * discarded (it goes away once the last user releases it).
 */
public class CacheSlot<T> {
    public final Cache.CacheKey mKey;
    public T mValue;
    public boolean mIsDiscarded = false;
    int mRefCount = 0;
    long mLastUsed = 0;

    CacheSlot(Cache.CacheKey key, T value) {
        mKey = key;
        mValue = value;
    }

    public boolean isInUse() {
        return mRefCount > 0;
    }
}
