/*
 * Lists purchased-book search results as a single group for a selectable list. setData installs
 * the result list and the word to highlight, and removeData drops items; both then notify the base
 * adapter. Rows are built by PurchasedBookListItemPresenter. A click opens the book detail, or
 * passes the click to the Selectable in edit mode, and a long click asks the Selectable to enter
 * edit mode.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.bookshelf.ListSelectionAdapter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public class SearchPurchasedAdapter extends ListSelectionAdapter {
    private final PurchasedBookListItemPresenter mItemPresenter;
    /**
     * After setData this is the caller's own list, so removeData and onClearAllItems change that
     * list directly.
     */
    private List<DkCloudStoreBook> mSearchList = new ArrayList<>();
    private final Context mContext;
    private final Selectable mSelectable;
    private String mHighlightWord;

    public SearchPurchasedAdapter(Context context, Selectable selectable) {
        super();
        mContext = context;
        mSelectable = selectable;
        mItemPresenter = new PurchasedBookListItemPresenter(mContext);
    }

    public void setData(List<DkCloudStoreBook> data, String highlightWord) {
        // Passing the same list again keeps its contents; a different list causes the previous one
        // to be emptied before it is replaced.
        if (data != mSearchList) {
            mSearchList.clear();
        }
        mSearchList = data;
        mHighlightWord = highlightWord;
        // Reports loading done to the base adapter, passing false in both setData and removeData.
        notifyLoadingDone(false);
    }

    public void removeData(List<DkCloudStoreBook> data) {
        // Removes every element equal to one in data.
        mSearchList.removeAll(data);
        notifyLoadingDone(false);
    }

    @Override
    protected void onClearAllItems() {
        mSearchList.clear();
    }

    @Override
    protected int getChildNum(int group) {
        // The group is ignored because there is only one group; every item is a child of group 0,
        // which is why selection calls pass 0.
        return getItemCount();
    }

    @Override
    protected int getGroupNum() {
        return 1;
    }

    @Override
    public int getItemCount() {
        return mSearchList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSearchList.get(position);
    }

    @Override
    public View getItemView(final int index, View convertView, ViewGroup parent) {

        final View view = mItemPresenter.getItemView((DkCloudStoreBook) getItem(index),
                convertView, parent, this, 0, index, mHighlightWord);
        // Listeners are set again on every bind because a recycled view may now show a different
        // index.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the click is handed to the Selectable as a row click; otherwise the
                // purchased-books feature shows the detail.
                if (getViewMode() == ViewMode.Edit) {
                    mSelectable.onListItemClick(0, index);
                } else {
                    final PurchasedBooksFeature purchasedBooksFeature =
                            ManagedContext.of(mContext).queryFeature(PurchasedBooksFeature.class);
                    purchasedBooksFeature.showBookDetail((DkCloudStoreBook) getItem(index));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mSelectable.gotoEdit(0, index);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }

    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
        // A fresh empty view is inflated on each call; convertView is not reused.
        return LayoutInflater.from(mContext).inflate(R.layout.personal__search_empty_view, parent, false);
    }

    @Override
    protected void onLoadMoreItems(int group) {

    }
}
