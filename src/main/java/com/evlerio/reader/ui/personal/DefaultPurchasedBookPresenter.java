/*
 * Supplies an empty purchased-book list to the sort presenter. It reports no items and no groups,
 * returns null for every item and view lookup, and completes an update without reading the lists
 * it is given.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.expandable.ExpandableListItemSelection;

import java.util.List;

public class DefaultPurchasedBookPresenter extends OrderedPurchasedBookPresenter {

    public DefaultPurchasedBookPresenter(Context context, ExpandableListItemSelection selection,
                                         PurchasedBookListItemPresenter purchasedPresenter, Selectable actionPanelOwner,
                                         SortPresenterListener listener) {
        super(context, selection, purchasedPresenter, actionPanelOwner, listener);
    }

    @Override
    public int getPurchasedListCount() {
        return 0;
    }

    @Override
    public int getPurchasedListGroup() {
        // The group count follows the item count. With zero items there is no group; a subclass
        // returning a positive count would get exactly one group.
        if (getPurchasedListCount() > 0)
            return 1;
        return 0;
    }

    @Override
    public int getPurchasedListGroupSize(int groupIndex) {
        return 0;
    }

    @Override
    public View getPurchasedGroupTitleView(int groupPosition, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public DkCloudStoreBook getPurchasedListItem(int position) {
        return null;
    }

    @Override
    public View getPurchasedItemView(int itemPosition, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void asyncUpdateListData(List<DkCloudStoreBook> orderBooks, List<DkCloudStoreBook> markdownBooks, List<DkCloudStoreBook> freeBooks, Runnable afterUpdated) {
        // The lists are ignored, but afterUpdated is still passed to MainThread.runLater, so the
        // caller's completion step runs even though nothing was loaded.
        MainThread.runLater(afterUpdated);
    }


}
