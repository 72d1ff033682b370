package com.evlerio.core.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Items in groups, each group shown under a title view.
 */
public interface GroupItemsAdapter extends ItemsAdapter {
    int getGroupCount();

    int getGroupSize(int groupIndex);

    View getGroupTitleView(int groupIndex, View convertView, ViewGroup parent);
}
