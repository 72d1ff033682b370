/*
 * Adapter delegate that claims FictionItem entries and renders each one with a
 * BookItemHorizontalViewHolder over the horizontal fiction-item layout, which is inflated through
 * an async container.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.store.R;

/**
 * 单个小说item
 */
public class FictionItemAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        // Subclasses of FictionItem are claimed too.
        return item instanceof FictionItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new BookItemHorizontalViewHolder(
                new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_fiction_item_horizontal));
    }
}
