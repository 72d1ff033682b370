/*
 * Routes feed entries whose runtime type is Grid3BookItem, including its subclasses, to a
 * Grid3BookItemViewHolder. The holder is built around an AsyncContentContainer that holds the
 * three-cell grid layout.
 */
package com.evlerio.reader.ui.store.adapter.grid;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.Grid3BookItem;
import com.evlerio.store.R;

public class Grid3BookItemAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem items) {
        return items instanceof Grid3BookItem;
    }
    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new Grid3BookItemViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_book_grid_3));
    }
}
