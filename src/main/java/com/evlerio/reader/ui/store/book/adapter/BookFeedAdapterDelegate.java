/*
 * Claims BookFeedItem feed entries and builds a BookFeedViewHolder on an async container of the
 * book feed item layout.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.BookFeedItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class BookFeedAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem item) {
        return item instanceof BookFeedItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new BookFeedViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_book_feed_item));
    }
}
