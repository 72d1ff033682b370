/*
 * Converts between flat item indices and group/child pairs using getGroupSize.
 */
package com.evlerio.core.ui;

public abstract class GroupItemsAdapterBase extends ItemsAdapterBase implements GroupItemsAdapter {

    /**
     * With group sizes 3, 0 and 2, item 4 gives {2, 1}; an index past the end gives {groupCount,
     * remainder}.
     */
    public final int[] getGroupPosition(int itemIndex) {
        int groupCount = getGroupCount();
        int groupSize;

        for (int i = 0; i < groupCount; ++i) {
            groupSize = getGroupSize(i);
            if (itemIndex < groupSize) {
                return new int[] { i, itemIndex };
            }
            itemIndex -= groupSize;
        }
        return new int[] { groupCount, itemIndex };
    }

    /**
     * Does the inverse by adding the sizes of all earlier groups.
     */
    public final int getItemIndex(int groupIndex, int childIndex) {
        for (int i = 0; i <= groupIndex - 1; ++i) {
            childIndex += getGroupSize(i);
        }
        return childIndex;
    }

}
