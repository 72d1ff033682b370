/*
 * Links Horizontal4VipFreeBookItem feed entries to Horizontal4VipFreeViewHolder. isForFeedItem
 * selects entries by type, and createViewHolder builds the holder around an AsyncContentContainer
 * for the store__feed_horizontal_4vip_free layout.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.Horizontal4VipFreeBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class Horizontal4VipFreeAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem item) {
        return item instanceof Horizontal4VipFreeBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // The holder gets the container rather than an inflated view, and it waits for inflation
        // through runAfterViewInflated.
        return new Horizontal4VipFreeViewHolder(new BaseViewHolder.AsyncContentContainer(parent,
                R.layout.store__feed_horizontal_4vip_free));
    }
}
