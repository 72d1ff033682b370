/*
 * Lets the store feed adapter draw Horizontal4ComicBookItem rows: it claims only those items and
 * makes their view holder.
 */
package com.evlerio.home.store.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.home.R;
import com.evlerio.home.store.data.Horizontal4ComicBookItem;
import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.adapter.HorizontalBookListViewHolder;

public class Horizontal4ComicAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        return item instanceof Horizontal4ComicBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // Comic rows reuse the horizontal book-list holder and the four-across fiction row layout,
        // so they are laid out like fiction rows.
        return new HorizontalBookListViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_horizontal_4fiction));
    }
}
