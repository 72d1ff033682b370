/*
 * Claims feed entries that are AnnounceItem instances and builds their holder on an async
 * container of the announce layout, passing the per-item layout id to AnnounceViewHolder as a
 * separate argument.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.adapter.AnnounceViewHolder;
import com.evlerio.reader.ui.store.fiction.data.AnnounceItem;
import com.evlerio.store.R;

public class BookAnnounceAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        return item instanceof AnnounceItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new AnnounceViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_book_announce),
                R.layout.store__feed_book_announce_item);
    }
}
