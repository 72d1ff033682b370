/*
 * Shows groups whose children appear as flat list items only while the group is expanded, with
 * GroupItemsAdapterBase mapping flat indices to group and child positions. Expansion state is kept
 * either in one index (the default, one group open at a time) or in a per-group map once
 * multi-expand is on. Each query reads only the store for the current mode. Header views from
 * getGroupTitleView toggle their group on click unless the listener consumes the click; the
 * adapter then refreshes and calls requestGroupViewable.
 */
package com.evlerio.core.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public abstract class ExpandableListAdapter extends GroupItemsAdapterBase {
    private OnGroupClickListener mOnGroupClickListener = null;
    private boolean mSingleExpand = true;
    /**
     * In single-expand mode, -1 means no group is open.
     */
    private int mExpandedGroupIndex = -1;
    private HashMap<Integer, Boolean> mExpandedGroupIndexMap = new HashMap<Integer, Boolean>();

    /**
     * Only flips the mode flag; the index and the map keep their contents, so groups expanded
     * under one mode are not seen by queries made in the other.
     */
    public void supportMuiltExpand(boolean enabled) {
        mSingleExpand = !enabled;
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        mOnGroupClickListener = listener;
    }

    public int getExpandedGroupIndex() {
        if(mSingleExpand)
            return mExpandedGroupIndex;
        else
            return -1;
    }

    /**
     * Returns the keys whose map value is true, in HashMap iteration order rather than sorted;
     * reads only the multi-expand map.
     */
    public Integer[] getExpandedGroupIndexs() {
        LinkedList<Integer> result = new LinkedList<Integer>();
        Set<Map.Entry<Integer, Boolean>> entrys = mExpandedGroupIndexMap.entrySet();
        Iterator<Map.Entry<Integer, Boolean>> it = entrys.iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, Boolean> entry = it.next();
            if(entry.getValue() != null && entry.getValue())
                result.add(entry.getKey());
        }
        return result.toArray(new Integer[0]);
    }

    public boolean isExpanded() {
        if(mSingleExpand)
            return getExpandedGroupIndex() != -1;
        else
            return getExpandedGroupIndexs().length > 0;
    }

    public boolean isExpanded(int groupIndex) {
        if(mSingleExpand)
            return mExpandedGroupIndex == groupIndex;
        else {
            Boolean result = mExpandedGroupIndexMap.get(groupIndex);
            return (result != null && result);
        }
    }

    public void expandGroup(int groupIndex) {
        setExpandedGroup(groupIndex);
        notifyItemsChanged();
    }

    /**
     * In single-expand mode each call overwrites the one index, so with four groups only group 3
     * ends up expanded.
     */
    public void expandAllGroup() {
        for(int i = 0; i < getGroupCount(); ++i)
            setExpandedGroup(i);
        notifyItemsChanged();
    }

    public void trigger(int groupIndex) {
        handleGroupClick(groupIndex);
    }

    public void notifyDataSetChanged() {
        notifyItemsChanged();
    }

    public View getItemView(int index, View view, ViewGroup parent) {
        int[] groupPosition = getGroupPosition(index);
        return getChildView(
                groupPosition[0],
                groupPosition[1],
                view,
                parent);
    }

    public Object getItem(int index) {
        return null;
    }

    /**
     * Counts the children of expanded groups; with child counts 3, 2 and 4 and groups 0 and 2
     * expanded, the total is 7.
     */
    public int getItemCount() {
        int count = 0;

        for(int i = 0; i < getGroupCount(); ++i) {
            if(isExpanded(i))
                count += getGroupSize(i);
        }
        return count;
    }

    public int getGroupSize(int groupIndex) {
        return isExpanded(groupIndex) ? getChildrenCount(groupIndex) : 0;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupIndex);

    public abstract Object getChild(int groupIndex, int childIndex);

    public abstract Object getGroup(int groupIndex);

    public abstract View getChildView(int groupIndex, int childIndex, View view, ViewGroup parent);

    public abstract View getGroupView(int groupIndex, boolean expanded, View view, ViewGroup parent);

    public interface OnGroupClickListener {
        boolean onGroupClick(View view, int index);
    }

    private void setExpandedGroup(int groupIndex) {
        if(mSingleExpand)
            mExpandedGroupIndex = groupIndex;
        else
            mExpandedGroupIndexMap.put(groupIndex, true);
    }

    /**
     * In single mode, clicking the open group sets -1 and closes it, while clicking another group
     * opens it and closes the previous one; multi mode flips only the clicked group. State and
     * item count are already updated when requestGroupViewable is called.
     */
    private void handleGroupClick(int groupIndex) {
        if(mSingleExpand)
            setExpandedGroup(getExpandedGroupIndex() == groupIndex ? -1 : groupIndex);
        else {
            boolean oldExpanded = isExpanded(groupIndex);
            mExpandedGroupIndexMap.put(groupIndex, !oldExpanded);
        }
        notifyDataSetChanged();
        requestGroupViewable(groupIndex);
    }

    public abstract void requestGroupViewable(int groupIndex);
    
    public View getGroupTitleView(final int groupIndex, View view, ViewGroup parent) {
        final View titleView = getGroupView(
                groupIndex,
                isExpanded(groupIndex),
                view,
                parent);
        // A fresh listener is set each time the header is bound, capturing this groupIndex, so a
        // recycled view toggles the group it currently shows.
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean handled = false;

                // A listener returning true consumes the click and leaves expansion unchanged;
                // with no listener, every click toggles.
                if(mOnGroupClickListener != null)
                    handled = mOnGroupClickListener.onGroupClick(titleView, groupIndex);
                if(!handled)
                    handleGroupClick(groupIndex);
            }
        });
        return titleView;
    }
}
