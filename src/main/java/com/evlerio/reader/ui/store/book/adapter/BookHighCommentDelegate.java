/*
 * Claims BookHighCommentItem feed entries and builds a BookHighCommentViewHolder on an async
 * container of the high-comment layout.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.BookHighCommentItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class BookHighCommentDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem item) {
        return item instanceof BookHighCommentItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new BookHighCommentViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_book_high_comment));
    }
}
