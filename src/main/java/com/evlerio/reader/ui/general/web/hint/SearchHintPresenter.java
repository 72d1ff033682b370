/*
 * Grouped data source for the hint list, addressing items by group and position and recycling
 * views through convertView.
 */
package com.evlerio.reader.ui.general.web.hint;

import android.view.View;
import android.view.ViewGroup;

public interface SearchHintPresenter {

    void notifyDataChange();

    int getGroupCount();

    int getGroupSize(int group);

    CharSequence getGroupTitle(int group);

    View getItemView(int group, int position, View convertView, ViewGroup parent);

    Object getItemData(int group, int position);
}
