package com.evlerio.reader.common.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A named cache of values in slots that users acquire and release. When the values' memory use
 * passes the limit, the least recently used free slots are shrunk (subclasses may save them) and
 * their values recycled; discarded slots go away once free.
 */
public abstract class Cache<T> {
    /**
     * A slot's key; subclasses define equality.
     */
    public abstract static class CacheKey {
    }

    public interface CacheValueFactory<T> {
        T newCacheValue(Object[] args);

        /**
         * Whether the existing value can serve the arguments as it is.
         */
        boolean reuseCacheValue(T value, Object[] args);
    }

    private final String mName;
    private final int mCacheLimit;
    private final CacheValueFactory<T> mDefaultFactory;
    private final LinkedHashMap<CacheKey, CacheSlot<T>> mSlots = new LinkedHashMap<>();
    private int mMemUsage = 0;

    protected Cache(String name, int cacheLimit, CacheValueFactory<T> defaultFactory) {
        mName = name;
        mCacheLimit = cacheLimit;
        mDefaultFactory = defaultFactory;
    }

    public String getName() {
        return mName;
    }

    // ---- acquiring and releasing

    /**
     * A slot with a new value made by the factory (replacing the cached one).
     */
    public synchronized CacheSlot<T> aquireNewSlot(CacheKey key, CacheValueFactory<T> factory, Object... args) {
        final CacheSlot<T> old = mSlots.get(key);
        if (old != null) {
            discard(old);
        }
        final CacheSlot<T> slot = addCacheSlot(key, factory, args);
        if (slot != null) {
            slot.mRefCount++;
        }
        return slot;
    }

    /**
     * The cached slot of the key (not a discarded one), or null.
     */
    public synchronized CacheSlot<T> aquireCachedSlot(CacheKey key) {
        final CacheSlot<T> slot = findCacheSlot(key, false);
        if (slot != null) {
            slot.mRefCount++;
            slot.mLastUsed = System.nanoTime();
        }
        return slot;
    }

    public synchronized CacheSlot<T> aquireCachedOrNewSlot(CacheKey key, CacheValueFactory<T> factory, Object... args) {
        final CacheSlot<T> slot = findCacheSlot(key, false);
        if (slot != null && (factory == null || factory.reuseCacheValue(slot.mValue, args))) {
            slot.mRefCount++;
            slot.mLastUsed = System.nanoTime();
            return slot;
        }
        return aquireNewSlot(key, factory, args);
    }

    public synchronized void releaseSlot(CacheSlot<T> slot) {
        if (slot == null || slot.mRefCount <= 0) {
            return;
        }
        slot.mRefCount--;
        if (slot.mRefCount == 0) {
            if (slot.mIsDiscarded) {
                remove(slot);
            } else {
                trim();
            }
        }
    }

    /**
     * Marks the key's slot discarded: it goes away now if free, else when released.
     */
    public synchronized void discardSlot(CacheKey key) {
        final CacheSlot<T> slot = mSlots.get(key);
        if (slot != null) {
            discard(slot);
        }
    }

    public synchronized void clear() {
        for (CacheSlot<T> slot : new ArrayList<>(mSlots.values())) {
            discard(slot);
        }
    }

    // ---- for subclasses

    protected CacheSlot<T> findCacheSlot(CacheKey key, boolean includeDiscarded) {
        final CacheSlot<T> slot = mSlots.get(key);
        if (slot == null || (!includeDiscarded && slot.mIsDiscarded)) {
            return null;
        }
        return slot;
    }

    /**
     * Adds a slot with a value made by the factory (the default one when null).
     */
    protected CacheSlot<T> addCacheSlot(CacheKey key, CacheValueFactory<T> factory, Object... args) {
        final CacheValueFactory<T> f = factory != null ? factory : mDefaultFactory;
        if (f == null) {
            return null;
        }
        final T value = f.newCacheValue(args);
        if (value == null) {
            return null;
        }
        final CacheSlot<T> slot = new CacheSlot<T>(key, value);
        slot.mLastUsed = System.nanoTime();
        mSlots.put(key, slot);
        mMemUsage += memUsage(value);
        slot.mRefCount++;
        trim();
        slot.mRefCount--;
        return slot;
    }

    /**
     * A slot leaves memory (its value may be saved elsewhere first).
     */
    protected void doShrinkCacheSlot(CacheSlot<T> slot) {
    }

    protected void doDiscardCacheSlot(CacheSlot<T> slot) {
    }

    /**
     * How much of the limit the value takes.
     */
    protected int memUsage(T value) {
        return 1;
    }

    /**
     * Frees the value; true when done.
     */
    protected boolean doRecycleCacheValue(T value, boolean forFull) {
        return true;
    }

    private void discard(CacheSlot<T> slot) {
        if (!slot.mIsDiscarded) {
            slot.mIsDiscarded = true;
            doDiscardCacheSlot(slot);
        }
        if (slot.mRefCount == 0) {
            remove(slot);
        }
    }

    private void remove(CacheSlot<T> slot) {
        if (mSlots.get(slot.mKey) == slot) {
            mSlots.remove(slot.mKey);
        }
        mMemUsage -= memUsage(slot.mValue);
        doRecycleCacheValue(slot.mValue, false);
    }

    private void trim() {
        if (mCacheLimit <= 0 || mMemUsage <= mCacheLimit) {
            return;
        }
        final ArrayList<CacheSlot<T>> free = new ArrayList<>();
        for (CacheSlot<T> slot : mSlots.values()) {
            if (slot.mRefCount == 0) {
                free.add(slot);
            }
        }
        java.util.Collections.sort(free, new java.util.Comparator<CacheSlot<T>>() {
            @Override
            public int compare(CacheSlot<T> a, CacheSlot<T> b) {
                return Long.compare(a.mLastUsed, b.mLastUsed);
            }
        });
        final Iterator<CacheSlot<T>> it = free.iterator();
        while (mMemUsage > mCacheLimit && it.hasNext()) {
            final CacheSlot<T> slot = it.next();
            doShrinkCacheSlot(slot);
            mSlots.remove(slot.mKey);
            mMemUsage -= memUsage(slot.mValue);
            doRecycleCacheValue(slot.mValue, true);
        }
    }
}
