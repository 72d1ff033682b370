/*
 * Keeps a list of work items and one work object per item, loads them from persistent storage on
 * construction, and adds, starts, pauses and cancels them on a caller-supplied thread pool. Each
 * method copies what it needs while holding the manager's monitor, then calls works, listeners and
 * storage after releasing it. One internal mediator listener is attached to each work and relays
 * its events to the manager-wide progress listeners. On success or cancel the mediator also drops
 * the item from the lists and from storage. After dispose, queries return empty results or null
 * and the mutating calls do nothing.
 */
package com.evlerio.reader.common.async.work;

import android.content.Context;

import com.evlerio.core.utils.Filter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 异步工作者管理
 * 管理异步操作，包括 开始、恢复、暂停、取消等
 */
public abstract class AsyncWorksManager<TItem extends AsyncWorkItem, TWork extends IAsyncWork<TItem>> {
    private final Context mApplicationContext; // application context
    private final IAsyncWorkPersistent<TItem> mPersistent; // 任务的持久化存储
    private final ThreadPoolExecutor mExecutor; // 线程池

    /**
     * mWorkItems and mWorks stay in step: each item added here gets one work from
     * createWorkObject, and both are removed together. Both are guarded by this.
     */
    private final ArrayList<TItem> mWorkItems = new ArrayList<TItem>(); // 任务项
    private final ArrayList<TWork> mWorks = new ArrayList<TWork>(); // 异步操作

    /**
     * Manager-wide progress listeners; work events reach them through mMediateProgressListener.
     */
    private final List<IAsyncWorkProgressListener<TItem>> mProgressListeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
    private final List<IAsyncWorksChangedListener> mWorkItemsChangedListeners =
        new LinkedList<IAsyncWorksChangedListener>();

    /**
     * Set once the load from mPersistent has run. Nothing here resets it, so the load happens at
     * most once.
     */
    private boolean mLoadedFromPersistent;
    private boolean mDisposed = false;

    public AsyncWorksManager(Context context, IAsyncWorkPersistent<TItem> persistent,
                             ThreadPoolExecutor executor) {
        this.mApplicationContext = context.getApplicationContext();
        this.mPersistent = persistent;
        this.mExecutor = executor;
        this.mLoadedFromPersistent = false;
        this.mDisposed = false;

        // The load runs from the constructor, so createWorkObject runs for each stored item before
        // a subclass constructor body runs, and must not rely on fields set there.
        // mMediateProgressListener is already set, because field initializers run before this
        // body.
        loadWorkItemsFromPersistent();
    }

    /**
     * Called under the manager's monitor for each loaded or newly added item. The returned work's
     * item must carry the same local id, because getWork finds works by that id.
     */
    protected abstract TWork createWorkObject(TItem workItem); // 创建workObject

    public final Context getApplicationContext() { // 获得application context
        return mApplicationContext;
    }

    public final IAsyncWorkPersistent<TItem> getPersistent() {
        return mPersistent;
    }

    public final ThreadPoolExecutor getExecutor() {
        return mExecutor;
    }

    /**
     * On first registration, each work present at that moment is asked to trigger the new
     * listener. A repeated registration triggers nothing.
     */
    public final void addProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        if (listener == null)
            return;

        boolean isAdded = false;
        ArrayList<TWork> works = new ArrayList<TWork>();

        synchronized (this) { // 加锁
            if (!mDisposed) {
                if (!mProgressListeners.contains(listener)) {
                    isAdded = true;

                    mProgressListeners.add(listener);
                }
                // Snapshot taken under the lock, so the triggers below run without holding the
                // monitor.
                works.addAll(mWorks); // 操作放入list
            }
        }

        if (isAdded)
            for (TWork work : works)
                work.triggerProgressListener(listener); // 触发监听者
    }

    public final void removeProgressListener(IAsyncWorkProgressListener<TItem> listener) {
        synchronized (this) {
            if (!mDisposed && listener != null) {
                mProgressListeners.remove(listener);
            }
        }
    }

    /**
     * Attaches the listener only to the work whose local id matches item. An unknown item or a
     * disposed manager is silently ignored.
     */
    public final void addProgressListener(TItem item, IAsyncWorkProgressListener<TItem> listener) {
        TWork work = null;
        synchronized (this) {
            if (!mDisposed)
                work = getWork(item);
        }
        if (work != null)
            work.addProgressListener(listener);
    }

    public final void removeProgressListener(TItem item, IAsyncWorkProgressListener<TItem> listener) {
        TWork work = null;
        synchronized (this) {
            if (!mDisposed)
                work = getWork(item);
        }
        if (work != null)
            work.removeProgressListener(listener);
    }

    public final void addWorkItemsChangedListener(IAsyncWorksChangedListener listener) {
        if (listener == null)
            return;

        boolean isAdded = false;
        synchronized (this) {
            if (!mDisposed) {
                if (!mWorkItemsChangedListeners.contains(listener)) {
                    isAdded = true;

                    mWorkItemsChangedListeners.add(listener);
                }
            }
        }

        // The immediate call lets a new listener read the current list at once, outside the lock.
        if (isAdded)
            listener.onWorkItemsChanged();
    }

    public final void removeWorkItemsChangedListener(IAsyncWorksChangedListener listener) {
        synchronized (this) {
            if (!mDisposed && listener != null) {
                mWorkItemsChangedListeners.remove(listener);
            }
        }
    }

    public final boolean hasWorkItems() {
        synchronized (this) {
            return !mDisposed ? mWorkItems.size() > 0 : false;
        }
    }

    public final ArrayList<TItem> getWorkItems() {
        synchronized (this) {
            return !mDisposed ? new ArrayList<TItem>(mWorkItems) : new ArrayList<TItem>();
        }
    }

    /**
     * Selects items whose isExecutable is true, the same test the load uses when it pauses stored
     * items.
     */
    public final ArrayList<TItem> getStartedOrExecutingWorkItems() {
        synchronized (this) {
            if (!mDisposed) {
                ArrayList<TItem> allItems = new ArrayList<TItem>();
                for (TItem item : mWorkItems) {
                    if (item.isExecutable())
                        allItems.add(item);
                }
                return allItems;
            } else
                return new ArrayList<TItem>();
        }
    }

    /**
     * Linear search by local id. The nested call re-enters the same monitor, which Java allows,
     * and returns null after dispose or when nothing matches.
     */
    public final TItem getWorkItem(final String localId) {
        synchronized (this) {
            return !mDisposed ? getWorkItem(new Filter<TItem>() {
                public boolean filter(TItem object) {
                    return object.getLocalId().equals(localId);
                }
            }) : null;
        }
    }

    /**
     * Returns the first item, in insertion order, that the filter accepts.
     */
    public final TItem getWorkItem(Filter<TItem> filter) {
        synchronized (this) {
            if (!mDisposed)
                for (TItem item : mWorkItems) {
                    if (filter.filter(item))
                        return item;
                }

            return null;
        }
    }

    /**
     * Syncs the item's data object under the lock, then writes to storage only if an equal item is
     * already tracked. An item that was never added is not persisted here.
     */
    public final void saveWorkItem(TItem item) {
        boolean isExist = false;
        synchronized (this) {
            if (!mDisposed) {
                item.syncDataObject();
                isExist = mWorkItems.contains(item);
            }
        }
        if (isExist) {
            mPersistent.updateItem(item);
        }
    }

    public final void loadWorkItemsFromPersistent() {
        boolean needToLoad = false;
        ArrayList<TWork> works = new ArrayList<TWork>();
        synchronized (this) {
            // Only the first call gets past this test, and the constructor makes it. Both lists
            // are then rebuilt from what queryItems returns.
            if (!mDisposed && !mLoadedFromPersistent) {
                needToLoad = true;

                // 清除数据
                mWorkItems.clear();

                // 添加数据
                mWorkItems.addAll(mPersistent.queryItems());

                // clear work 清除异步操作
                mWorks.clear();
                for (TItem item : mWorkItems) {
                    // Every item read from storage in an executable state is paused before its
                    // work is built. Whether it runs again is left to startWorks.
                    if (item.isExecutable())
                        item.pause(false); // 如果是可执行的任务，设置暂停标识位
                    TWork work = createWorkObject(item); // 构建异步操作
                    mWorks.add(work);
                }

                works.addAll(mWorks);

                mLoadedFromPersistent = true;
            }
        }

        // The change notice and the mediator attachment happen after the lock is released, and the
        // mediator is attached only after the notice.
        if (needToLoad) {
            onWorkItemsChanged(); // 上报数据变化

            for (TWork work : works)
                work.addProgressListener(mMediateProgressListener);
        }
    }

    /**
     * With automatically true every work is started. With false, only works whose item reports
     * isPausedAutomatically are started. Either way it starts from a snapshot, outside the lock.
     */
    public final void startWorks(boolean automatically) {
        ArrayList<TWork> works = new ArrayList<TWork>();
        synchronized (this) {
            if (!mDisposed)
                works.addAll(mWorks);
        }

        for (TWork work : works) {
            if (automatically || work.getWorkItem().isPausedAutomatically())
                work.start(mExecutor);
        }
    }

    /**
     * Adds an item without starting it. A duplicate local id returns the tracked item instead of
     * the argument and stores nothing, so callers should use the return value. After dispose the
     * argument comes back untracked.
     */
    public final TItem addWork(TItem item) {
        boolean isExist = true;
        TWork work = null;
        synchronized (this) {
            if (!mDisposed) {
                // The duplicate check and the insertion share one locked block, so two concurrent
                // calls with the same local id cannot both add.
                TItem existingItem = getWorkItem(item.getLocalId());
                if (existingItem == null) {
                    isExist = false;

                    mWorkItems.add(item);

                    work = createWorkObject(item);
                    mWorks.add(work);
                } else {
                    item = existingItem;
                    work = getWork(item);
                }
            }
        }

        // 添加监听
        if (work != null && !isExist) {
            // Persisting, the change notice and the mediator attachment happen outside the lock,
            // and only for a newly added item.
            item.syncDataObject();
            mPersistent.addItem(item); // 保存到持久化存储中

            onWorkItemsChanged();

            work.addProgressListener(mMediateProgressListener);
        }

        return item;
    }

    /**
     * Same dedupe as addWork, but the work is started in both cases, so passing an already tracked
     * id starts its existing work. Not final, so subclasses may override it.
     */
    public TItem startWork(TItem item) {
        boolean isExist = true;
        TWork work = null;
        synchronized (this) {
            if (!mDisposed) {
                TItem existingItem = getWorkItem(item.getLocalId());
                if (existingItem == null) {
                    isExist = false;

                    mWorkItems.add(item);

                    work = createWorkObject(item);
                    mWorks.add(work);
                } else {
                    item = existingItem;
                    work = getWork(item);
                }
            }
        }

        if (work != null) {
            if (!isExist) {
                item.syncDataObject();
                mPersistent.addItem(item); // 保存到持久化存储中

                onWorkItemsChanged();

                work.addProgressListener(mMediateProgressListener);
            }
            work.start(mExecutor);
        }

        return item;
    }

    /**
     * Finds the work by local id and passes the automatically flag through to it unchanged.
     */
    public final void pauseWork(TItem item, boolean automatically) {
        TWork work = null;
        synchronized (this) {
            if (!mDisposed)
                work = getWork(item);
        }

        if (work != null) // 暂停
            work.pause(automatically);
    }

    /**
     * Cancels through the work. The item leaves the lists and storage only when the work reports
     * onCanceled to the mediator.
     */
    public final void cancelWork(TItem item) {
        TWork work = null;
        synchronized (this) {
            if (!mDisposed)
                work = getWork(item);
        }

        if (work != null)
            work.cancel();
    }

    public final void dispose() {
        // The flag is read here without the lock. The locked block below is what sets it.
        if (mDisposed)
            return;

        ArrayList<TWork> works = new ArrayList<TWork>();
        synchronized (this) {
            works.addAll(mWorks);
            // Once this is set, the public methods and the mediator's removal steps skip their
            // bookkeeping, so cancel callbacks from the loop below do not edit mWorks.
            mDisposed = true;
        }

        for (TWork work : works) {
            // 取消任务
            work.cancel();
        }
        mProgressListeners.clear();
        mWorkItemsChangedListeners.clear();

        mWorkItems.clear();
        mWorks.clear();
        // Storage is cleared too, so items still pending at dispose are not reloaded from this
        // storage later.
        mPersistent.clearItems();
    }

    public final boolean isDisposed() {
        return mDisposed;
    }

    /**
     * Notifies a snapshot of the change listeners, outside the lock. Overrides should call this
     * version, or the registered listeners are not told.
     */
    protected void onWorkItemsChanged() {
        List<IAsyncWorksChangedListener> listeners = new LinkedList<IAsyncWorksChangedListener>();
        synchronized (this) {
            listeners.addAll(mWorkItemsChangedListeners);
        }
        // 上报所有监听者 数据变化
        for (IAsyncWorksChangedListener listener : listeners)
            listener.onWorkItemsChanged();
    }

    /**
     * The caller must hold the monitor. Matching is by local id, not identity, so a different item
     * object with the same id finds the same work.
     */
    private TWork getWork(TItem item) {
        for (TWork curWork : mWorks) {
            if (curWork.getWorkItem().getLocalId().equals(item.getLocalId())) {
                return curWork;
            }
        }
        return null;
    }

    // 聚合监听者
    private final IAsyncWorkProgressListener<TItem> mMediateProgressListener =
        new IAsyncWorkProgressListener<TItem>() {
            // Each relay copies the manager listeners under the lock and calls them outside it.
            // After dispose the copy is empty and nothing is relayed.
            public void onStarted(TItem item) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    listener.onStarted(item);
            }

            public void onExecuting(TItem item) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    listener.onExecuting(item);
            }

            public void onProgress(TItem item) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    listener.onProgress(item);
            }

            public void onPaused(TItem item) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    listener.onPaused(item);
            }

            public void onSucceeded(TItem item) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    listener.onSucceeded(item);

                // Listeners are told before removal, so getWorkItems called from their onSucceeded
                // still includes the item. Removal, the storage delete, detaching the mediator and
                // the change notice follow.
                TWork work = null;
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed) {
                        work = getWork(item);
                        if (work != null) {
                            // The item is removed by equals, while its work was found by local id.
                            mWorkItems.remove(item);
                            mWorks.remove(work);
                        }
                    }
                }
                if (work != null) {
                    mPersistent.removeItem(item); // 从持久化存储中删除
                    work.removeProgressListener(mMediateProgressListener);
                    onWorkItemsChanged();
                }
            }

            public void onCanceled(TItem item) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    listener.onCanceled(item);

                // Same cleanup as on success: the lists, the storage entry and the mediator
                // attachment are dropped, then the change notice is sent.
                TWork work = null;
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed) {
                        work = getWork(item);
                        if (work != null) {
                            mWorkItems.remove(item);
                            mWorks.remove(work);
                        }
                    }
                }
                if (work != null) {
                    mPersistent.removeItem(item);
                    work.removeProgressListener(mMediateProgressListener);
                    onWorkItemsChanged();
                }
            }

            public CheckErrorResult onCheckError(TItem item, AsyncWorkItem.WorkExecutionResult result) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                // Verdicts are folded through AsyncWork.accumulate, starting from Ignored. With no
                // listeners, or after dispose, the result is Ignored.
                CheckErrorResult resultAccu = CheckErrorResult.Ignored;
                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    resultAccu = AsyncWork.accumulate(resultAccu, listener.onCheckError(item, result));

                return resultAccu;
            }

            // A failure is only relayed. Unlike success or cancel, the item stays in the lists and
            // in storage.
            public void onFailed(TItem item) {
                List<IAsyncWorkProgressListener<TItem>> listeners = new LinkedList<IAsyncWorkProgressListener<TItem>>();
                synchronized (AsyncWorksManager.this) {
                    if (!mDisposed)
                        listeners.addAll(mProgressListeners);
                }

                for (IAsyncWorkProgressListener<TItem> listener : listeners)
                    listener.onFailed(item);
            }
        };
}
