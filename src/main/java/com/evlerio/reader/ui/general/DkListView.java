package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.GroupItemsAdapter;
import com.evlerio.core.ui.GroupItemsAdapterBase;
import com.evlerio.core.ui.ItemsAdapter;

/**
 * A list of items (one column unless set otherwise), its items possibly in groups under their
 * titles; it can bring an item or a group into a place of the view.
 */
public class DkListView extends GridItemsView {
    public DkListView(Context context) {
        this(context, null);
    }

    public DkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(1);
    }

    /**
     * The flat index of the group's first item, or -1 when the group shows no item.
     */
    private int firstItemOfGroup(int groupIndex) {
        final ItemsAdapter adapter = getAdapter();
        if (!(adapter instanceof GroupItemsAdapter)) {
            return groupIndex < getItemCount() ? groupIndex : -1;
        }
        final GroupItemsAdapter groups = (GroupItemsAdapter) adapter;
        if (groupIndex < 0 || groupIndex >= groups.getGroupCount() || groups.getGroupSize(groupIndex) <= 0) {
            return -1;
        }
        if (adapter instanceof GroupItemsAdapterBase) {
            return ((GroupItemsAdapterBase) adapter).getItemIndex(groupIndex, 0);
        }
        int index = 0;
        for (int g = 0; g < groupIndex; ++g) {
            index += groups.getGroupSize(g);
        }
        return index;
    }

    /**
     * The nearest item to show for the group: its first item, else the last item of a group
     * before it.
     */
    private int itemNearGroup(int groupIndex) {
        for (int g = groupIndex; g >= 0; --g) {
            final int first = firstItemOfGroup(g);
            if (first >= 0) {
                if (g == groupIndex) {
                    return first;
                }
                final ItemsAdapter adapter = getAdapter();
                final int size = adapter instanceof GroupItemsAdapter ? ((GroupItemsAdapter) adapter).getGroupSize(g) : 1;
                return first + size - 1;
            }
        }
        return -1;
    }

    /**
     * Brings the group into the rect of the view, placed by the gravity.
     */
    public void requestGroupInRect(int groupIndex, Rect rect, int gravity) {
        final int item = itemNearGroup(groupIndex);
        if (item >= 0) {
            requestItemInRect(item, rect, gravity);
        } else {
            scrollTo(0, 0);
        }
    }

    /**
     * Scrolls just enough for the group to be in sight.
     */
    public void requestGroupViewable(int groupIndex) {
        final int item = itemNearGroup(groupIndex);
        if (item >= 0) {
            requestItemVisible(item);
        } else {
            scrollTo(0, 0);
        }
    }
}
