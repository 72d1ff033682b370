/*
 * Tracks which children of which groups are selected in a grouped list that switches between
 * normal and edit view modes. The only state is a map from group index to a map of child index to
 * flag. Group-level answers are derived from it: a group counts as selected only when every child
 * is. Public setters skip groups that isGroupSupportEdit rejects and funnel into one child-level
 * write that can refresh the list, so bulk operations refresh once at the end. Subclasses supply
 * the groups, children and items, and may override the two hooks that limit what can be edited or
 * selected.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.expandable.ExpandableListItemSelection;
import com.evlerio.reader.ui.general.expandable.SelectionMode;
import com.evlerio.reader.ui.general.expandable.ViewMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ListSelectionAdapter extends DkWebListView.ListAdapter implements ExpandableListItemSelection{

    private ViewMode mViewMode = ViewMode.Normal;
    private SelectionMode mSelectionMode = SelectionMode.Multiple;

    /**
     * Created lazily on the first write; while it is null every query reports nothing selected.
     * Inner maps are always HashMaps created in setIsChildItemSelected, which is what its cast
     * relies on.
     */
    private Map<Integer, Map<Integer, Boolean>> mSelected;

    @Override
    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;

        // Leaving edit mode drops all selections; the list is refreshed whatever the new mode is.
        if (mViewMode == ViewMode.Normal) {
            if (mSelected != null) {
                mSelected.clear();
            }
        }
        notifyItemsChanged();
    }

    @Override
    public ViewMode getViewMode() {
        return mViewMode;
    }

    @Override
    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    @Override
    public void setSelectionMode(SelectionMode mode) {
        mSelectionMode = mode;
    }

    @Override
    public void setIsItemSelected(int position, boolean selected) {
        if(!isGroupSupportEdit(position))return;
        setIsItemSelected(position, selected, true);
    }

    @Override
    public void setIsChildItemSelected(int position, int childPosition, boolean selected) {
        if(!isGroupSupportEdit(position))return;
        setIsChildItemSelected(position, childPosition, selected, true);
    }

    @Override
    public boolean isItemSelected(int position) {
        if(!isGroupSupportEdit(position))return false;
        if (mSelected != null) {
            // A group with no children leaves this flag true, so it reads as selected as soon as
            // any selection map exists.
            boolean isSelectedAll = true;
            for (int i = 0; i < getChildNum(position); i++) {
                isSelectedAll &= isChildItemSelected(position, i);
            }
            return isSelectedAll;
        }
        return false;
    }

    @Override
    public boolean isChildItemSelected(int position, int childPosition) {
        if(!isGroupSupportEdit(position))return false;
        if (mSelected != null && mSelected.containsKey(position) && mSelected.get(position).containsKey(childPosition))
            return mSelected.get(position).get(childPosition);
        return false;
    }

    @Override
    public int getSelectedCount() {
        int count = 0;
        if (mSelected != null) {
            // Only entries explicitly stored as true in editable groups are counted; children
            // never written count as unselected.
            for (int i = 0; i < getGroupNum(); i++) {
                if(!isGroupSupportEdit(i))continue;
                for (int j = 0; j < getChildNum(i); j++) {
                    if (isChildItemSelected(i, j))
                        count++;
                }
            }
        }
        return count;
    }

    @Override
    public void setSelectAll() {
        // Radio mode allows at most one selection, so select-all and unselect-all do nothing
        // there.
        if (mSelectionMode == SelectionMode.Radio) return;
        int groupNum = getGroupNum();
        for (int i = 0; i < groupNum; i++) {
            if(!isGroupSupportEdit(i))continue;
            // No group is asked to notify; one refresh follows the full pass rather
            // than one per group.
            setIsItemSelected(i, true, false);
        }
        notifyItemsChanged();
    }

    @Override
    public void setUnSelectAll() {
        if (mSelectionMode == SelectionMode.Radio) return;
        int groupNum = getGroupNum();
        for (int i = 0; i < groupNum; i++) {
            if(!isGroupSupportEdit(i))continue;
            setIsItemSelected(i, false, false);
        }
        notifyItemsChanged();
    }

    @Override
    public boolean isItemCanSelected(int position) {
        return true;
    }

    @Override
    public List<Object> getSelectedItems() {
        List<Object> selectedItems = new ArrayList<>();
        if (mSelected != null) {
            for (int i = 0; i < getGroupNum(); i++) {
                if(!isGroupSupportEdit(i))continue;
                for (int j = 0; j < getChildNum(i); j++) {
                    if (isChildItemSelected(i, j)) {
                        // Group and child indexes are turned into a flat adapter position through
                        // getItemIndex before the item is fetched.
                        selectedItems.add(getItem(getItemIndex(i, j)));
                    }
                }
            }
        }
        return selectedItems;
    }

    protected int getGroupNum(){
        return getGroupCount();
    }

    protected int getChildNum(int position){
        return getGroupSize(position);
    }

    protected void setIsItemSelected(int position, boolean selected, boolean isNotify) {
        // isItemCanSelected allows every group by default; unlike the public setter, this method
        // does not check isGroupSupportEdit.
        if (!isItemCanSelected(position)) {
            return;
        }
        if (mSelected == null) mSelected = new HashMap<>();
        if (mSelectionMode == SelectionMode.Radio) mSelected.clear();
        int childNum = getChildNum(position);
        for (int i = 0; i < childNum; i++) {
            // Only the last child write may refresh: with three children, only i = 2 passes
            // isNotify through, and a group with no children triggers no refresh at all.
            setIsChildItemSelected(position, i, selected, isNotify && i == childNum - 1);
        }
    }

    private void setIsChildItemSelected(int position, int childPosition, boolean selected, boolean isNotify) {
        if (mSelected == null) mSelected = new HashMap<>();
        // In Radio mode every earlier selection is dropped before this write is recorded.
        if (mSelectionMode == SelectionMode.Radio) mSelected.clear();
        HashMap<Integer, Boolean> temp;
        if (mSelected.containsKey(position)) {
            temp = (HashMap<Integer, Boolean>) mSelected.get(position);
        } else {
            temp = new HashMap<>();
        }
        temp.put(childPosition, selected);
        mSelected.put(position, temp);
        if (isNotify) {
            notifyItemsChanged();
        }
    }

    protected boolean isGroupSupportEdit(int position) {
        return true;
    }
}
