/*
 * Abstract base that holds the context, the expandable-list selection, the item view presenter and
 * the selectable shared by sorted purchased-book presenters; SortPresenterListener describes
 * reading and changing the current purchased list index.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;

import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.expandable.ExpandableListItemSelection;

public abstract class OrderedPurchasedBookPresenter extends PurchasedBookPresenter {
    protected final ExpandableListItemSelection mSelection;
    protected final PurchasedBookListItemPresenter mItemPresenter;
    protected final Selectable mSelectable;

    /**
     * Not final, unlike the other fields; subclasses use it for feature lookups from click
     * handlers.
     */
    protected Context mContext;

    public interface SortPresenterListener {
        int getPurchasedListIndex();

        void onPurchasedListIndexChanged(int index);
    }

    public OrderedPurchasedBookPresenter(Context context, ExpandableListItemSelection selection,
                                         PurchasedBookListItemPresenter itemPresenter, Selectable selectable,
                                         SortPresenterListener listener) {
        mContext = context;
        mSelection = selection;
        mItemPresenter = itemPresenter;
        mSelectable = selectable;
    }
}
