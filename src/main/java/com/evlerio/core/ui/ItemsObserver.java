package com.evlerio.core.ui;

/**
 * Told when the items of an {@link ItemsAdapter} change.
 */
public interface ItemsObserver {
    /**
     * The items changed as a whole (count or order).
     */
    void onItemsChanged();

    /**
     * Some items changed in place: count items from start.
     */
    void onItemsModified(int start, int count);
}
