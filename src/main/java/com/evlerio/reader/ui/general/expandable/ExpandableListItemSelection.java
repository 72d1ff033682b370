package com.evlerio.reader.ui.general.expandable;

import java.util.List;

/**
 * The chosen items of a list whose items may hold children (groups and their items).
 */
public interface ExpandableListItemSelection {
    void setViewMode(ViewMode viewMode);

    ViewMode getViewMode();

    SelectionMode getSelectionMode();

    void setSelectionMode(SelectionMode mode);

    void setIsItemSelected(int position, boolean selected);

    void setIsChildItemSelected(int position, int childPosition, boolean selected);

    boolean isItemSelected(int position);

    boolean isChildItemSelected(int position, int childPosition);

    int getSelectedCount();

    void setSelectAll();

    void setUnSelectAll();

    boolean isItemCanSelected(int position);

    List<Object> getSelectedItems();
}
