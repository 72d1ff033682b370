/*
 * Exposes a stub work, whose item type is a subtype of TItem, through the IAsyncWork<TItem>
 * interface. getWorkItem, start, pause and cancel pass straight through. Caller listeners are
 * wrapped in AsyncWorkProgressListenerProxy objects kept in mProgressListeners. Because of that
 * list, adding, triggering and removing the same listener all reach the stub work with the same
 * wrapper instance.
 */
package com.evlerio.reader.common.async.work;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncWorkProxy<TItem extends AsyncWorkItem, TStubItem extends TItem, TStubWork extends IAsyncWork<TStubItem>>
        implements IAsyncWork<TItem> {
    private final TStubWork mStubWork;
    /**
     * Guarded by synchronizing on the list itself. Entries are matched by reference identity with
     * the caller's listener, not by equals.
     */
    private final List<AsyncWorkProgressListenerProxy<TItem, TStubItem>> mProgressListeners =
            new LinkedList<AsyncWorkProgressListenerProxy<TItem, TStubItem>>();

    public AsyncWorkProxy(TStubWork stubWork) {
        mStubWork = stubWork;
    }

    public TStubWork getStubWork() {
        return mStubWork;
    }

    @Override
    public TItem getWorkItem() {
        return mStubWork.getWorkItem();
    }

    @Override
    public void addProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        if (null == listener) {
            return;
        }
        // Example: adding listener L twice creates wrapper P and registers it once; the second
        // call finds P, sets isListenerAdded, and skips registration.
        AsyncWorkProgressListenerProxy<TItem, TStubItem> proxy = null;
        boolean isListenerAdded = false;
        synchronized (mProgressListeners) {
            for (AsyncWorkProgressListenerProxy<TItem, TStubItem> l : mProgressListeners) {
                if (l.getStubListener() == listener) {
                    isListenerAdded = true;
                    proxy = l;
                    break;
                }
            }
            if (null == proxy) {
                proxy = new AsyncWorkProgressListenerProxy<TItem, TStubItem>(listener);
                mProgressListeners.add(proxy);
            }
        }
        // Registration with the stub work happens outside the lock, so the stub's own locking
        // never nests inside this one.
        if (!isListenerAdded) {
            mStubWork.addProgressListener(proxy);
        }
    }

    @Override
    public void triggerProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        if (null == listener) {
            return;
        }
        AsyncWorkProgressListenerProxy<TItem, TStubItem> proxy = null;
        synchronized (mProgressListeners) {
            for (AsyncWorkProgressListenerProxy<TItem, TStubItem> l : mProgressListeners) {
                if (l.getStubListener() == listener) {
                    proxy = l;
                    break;
                }
            }
            // A listener that was never added gets a throwaway wrapper that is not stored, so
            // triggering does not register it.
            if (null == proxy) {
                proxy = new AsyncWorkProgressListenerProxy<TItem, TStubItem>(listener);
            }
        }
        mStubWork.triggerProgressListener(proxy);
    }

    @Override
    public void removeProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        if (null == listener) {
            return;
        }
        AsyncWorkProgressListenerProxy<TItem, TStubItem> proxy = null;
        synchronized (mProgressListeners) {
            for (AsyncWorkProgressListenerProxy<TItem, TStubItem> l : mProgressListeners) {
                if (l.getStubListener() == listener) {
                    proxy = l;
                    break;
                }
            }
            // Removing a listener that was never added, or was already removed, changes nothing.
            if (null != proxy) {
                mProgressListeners.remove(proxy);
            }
        }
        if (null != proxy) {
            // The stub receives the same wrapper instance it was given on add, so its own lookup
            // can match it.
            mStubWork.removeProgressListener(proxy);
        }
    }

    @Override
    public void start(ThreadPoolExecutor threadPoolExecutor) {
        mStubWork.start(threadPoolExecutor);
    }

    @Override
    public void pause(boolean immediately) {
        mStubWork.pause(immediately);
    }

    @Override
    public void cancel() {
        mStubWork.cancel();
    }
}
