/*
 * Routes feed entries whose runtime type is Grid2BookItem, including its subclasses, to a
 * GridViewHolder. The holder is built around an AsyncContentContainer that holds the two-cell grid
 * layout.
 */
package com.evlerio.reader.ui.store.adapter.grid;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.Grid2BookItem;
import com.evlerio.store.R;

public class GridAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem items) {
        return items instanceof Grid2BookItem;
    }
    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new GridViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_book_grid_2));
    }
}
