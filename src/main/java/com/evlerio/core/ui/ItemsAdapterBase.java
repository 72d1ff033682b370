package com.evlerio.core.ui;

import android.view.View;
import android.view.ViewGroup;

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

    /**
     * Items were added at start: the items change as a whole.
     */
    public void notifyItemsAdded(int start, int count) {
        notifyItemsChanged();
    }

    public void notifyItemsRemoved(int start, int count) {
        notifyItemsChanged();
    }

    /**
     * count items moved from one place to another.
     */
    public void notifyItemsMoved(int from, int count, int to) {
        notifyItemsChanged();
    }

    /**
     * The view shown while there are no items; null shows nothing.
     */
    public View getEmptyView(View convertView, ViewGroup parent) {
        return null;
    }
}
