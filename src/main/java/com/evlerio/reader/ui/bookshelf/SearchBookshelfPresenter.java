/*
 * Runs a local bookshelf search and exposes the matches as a result list for a search screen. The
 * constructor looks up the bookshelf feature and creates an empty adapter tagged "search".
 * search() rebinds that adapter with the feature's matches, and the count, view and item lookups
 * all read from the same adapter, so they always reflect the most recent search. A tap opens a
 * book through the reader feature, and a long press opens an item menu dialog.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.ui.general.ItemsPresenter;
import com.evlerio.readercore.R;

import java.util.LinkedList;

public class SearchBookshelfPresenter implements SearchPresenter {

    private BookshelfItemAdapter mAdapter;
    private Context mContext;
    private String searchKey;
    private BookshelfFeature mFeature;

    public SearchBookshelfPresenter(Context context) {
        mContext = context;
        mFeature = ManagedContext.of(mContext).queryFeature(BookshelfFeature.class);
        // The adapter starts with an empty list, so getResultCount() returns 0 until the first
        // search.
        mAdapter = new BookshelfItemAdapter(new LinkedList<BookshelfItem>(), mContext, "search");
        searchKey = "";
    }

    @Override
    public String getHitText() {
        return mContext.getResources().getString(R.string.bookshelf__shared__search_local);
    }

    @Override
    public int getResultCount() {
        return mAdapter.getItemCount();
    }

    @Override
    public void search(String key) {
        // The adapter is rebound before the key is stored, so searchKey changes only after
        // searchBooks and reBindData have returned.
        mAdapter.reBindData(mFeature.searchBooks(key));
        searchKey = key;
    }

    @Override
    public View getResultView(int index, View contentView, ViewGroup parent) {
        return mAdapter.getItemView(index, contentView, parent);
    }

    @Override
    public void onResultItemViewClicked(int pos, View view) {
        // pos is the index of a row in the current results and is used as-is, so it must come from
        // the adapter's latest binding.
        BookshelfItem item = (BookshelfItem) mAdapter.getItem(pos);
        // Only Book items are opened on a tap; any other kind of shelf item is ignored.
        if (item instanceof Book) {
            ReaderFeature feature = ManagedContext.of(mContext).queryFeature(ReaderFeature.class);
            feature.openBook((Book) item);
        }
    }

    @Override
    public boolean onResultItemViewLongClicked(int pos, View view) {
        BookshelfItem item = (BookshelfItem) mAdapter.getItem(pos);
        ListItemMenuDialog dialog = new ListItemMenuDialog(mContext, item);
        dialog.show();
        // Returning true reports the long press as handled after the menu dialog is shown.
        return true;
    }

    @Override
    public void refreshViewForUploading(HatGridView.GridAdapter gridAdapter, ItemsPresenter itemsPresenter, CreateFileTaskItem task, boolean isCompleted) {
    }
}
