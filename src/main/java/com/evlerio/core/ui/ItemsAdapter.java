package com.evlerio.core.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items an {@link ItemsView} shows, with a view for each.
 */
public interface ItemsAdapter {
    int getItemCount();

    Object getItem(int index);

    /**
     * The view of the item; convertView is an earlier view of this adapter that may be reused.
     */
    View getItemView(int index, View convertView, ViewGroup parent);

    void addObserver(ItemsObserver observer);

    void removeObserver(ItemsObserver observer);
}
