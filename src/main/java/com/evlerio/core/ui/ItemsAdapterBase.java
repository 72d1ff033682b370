package com.evlerio.core.ui;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An {@link ItemsAdapter} that tells its observers of changes.
 */
public abstract class ItemsAdapterBase implements ItemsAdapter {
    private final CopyOnWriteArrayList<ItemsObserver> mObservers = new CopyOnWriteArrayList<ItemsObserver>();

    @Override
    public void addObserver(ItemsObserver observer) {
        if (observer != null) {
            mObservers.addIfAbsent(observer);
        }
    }

    @Override
    public void removeObserver(ItemsObserver observer) {
        mObservers.remove(observer);
    }

    public void notifyItemsChanged() {
        for (ItemsObserver observer : mObservers) {
            observer.onItemsChanged();
        }
    }

    public void notifyItemsModified(int start, int count) {
        for (ItemsObserver observer : mObservers) {
            observer.onItemsModified(start, count);
        }
    }
}
