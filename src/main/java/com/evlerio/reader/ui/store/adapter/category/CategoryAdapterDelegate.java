/*
 * Routes feed entries whose runtime type is CategoryItem to a CategoryViewHolder. createViewHolder
 * gives that holder an AsyncContentContainer with the category layout rather than an inflated
 * view, so the holder must look up its children inside runAfterViewInflated.
 */
package com.evlerio.reader.ui.store.adapter.category;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.CategoryItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class CategoryAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem items) {
        return items instanceof CategoryItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new CategoryViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_category));
    }
}
