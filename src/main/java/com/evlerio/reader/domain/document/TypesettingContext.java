/*
 * Holds the shared state of one typesetting run: its open and layout parameters, a page count that
 * is sent to listeners when it changes, and a set of objects that hold references to it. Each time
 * a reference is taken or dropped, one permit is released on the shared semaphore, so a thread
 * waiting on it can wake and check the new reference state. Subclasses decide what counts as
 * blocked.
 */
package com.evlerio.reader.domain.document;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public abstract class TypesettingContext {
    public boolean mIsValid = true;

    public boolean mIsActive = false;

    public boolean mIsAfterLast = false;

    protected DocOpenParams mOpenParams = null;

    protected final DocLayoutParams mLayoutParams;

    /**
     * -1 means the page count is not known yet; because setPageCount ignores unchanged values,
     * setting -1 again notifies no one.
     */
    private long mPageCount = -1L;

    protected final Semaphore mDoTypesetting;

    private LinkedList<TypesettingContextListener> mListenerList = new LinkedList<TypesettingContextListener>();

    /**
     * The concurrent queue lets any thread add or remove owners without a lock. Duplicates are
     * kept and remove drops only one of them, so an owner that acquires twice must release twice
     * before noRef returns true.
     */
    private final ConcurrentLinkedQueue<Object> mRefOwners = new ConcurrentLinkedQueue<Object>();

    public TypesettingContext(
            final DocOpenParams openParams,
            final DocLayoutParams layoutParams,
            final Semaphore doTypesetting) {
        mOpenParams = openParams;
        mLayoutParams = layoutParams;
        mDoTypesetting = doTypesetting;
    }

    public boolean noRef() {
        return mRefOwners.isEmpty();
    }

    public boolean refBy(final Object referencer) {
        return mRefOwners.contains(referencer);
    }

    public abstract boolean isBlocked();

    public long getPageCount() {
        return mPageCount;
    }

    public void setPageCount(final long pageCount) {
        if (mPageCount != pageCount) {
            final long old = mPageCount;
            mPageCount = pageCount;
            // Listeners are called while the list lock is held, so another thread that adds or
            // removes a listener waits until this notification has finished.
            synchronized (mListenerList) {
                for (final TypesettingContextListener listener : mListenerList) {
                    listener.onPageCountChanged(this, old, mPageCount);
                }
            }
        }
    }

    public boolean isBleedEnabled() {
        return mLayoutParams.mBleedEnabled;
    }

    public void addContextListener(final TypesettingContextListener listener) {
        synchronized (mListenerList) {
            mListenerList.add(listener);
        }
    }

    public void removeContextListener(final TypesettingContextListener listener) {
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    public void acquireRef(final Object referencer) {
        mRefOwners.add(referencer);
        // Each change to the owner set adds one permit, so whoever waits on mDoTypesetting can
        // acquire it and react to the change.
        mDoTypesetting.release();
    }

    public void releaseRef(final Object referencer) {
        mRefOwners.remove(referencer);
        mDoTypesetting.release();
    }
}
