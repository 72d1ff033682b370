/*
 * Lets the store feed adapter draw StoreBannerItem entries: it claims only banner items and gives
 * each one a StoreBannerViewHolder.
 */
package com.evlerio.home.store.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.home.R;
import com.evlerio.home.store.data.StoreBannerItem;
import com.evlerio.home.store.ui.StoreBannerViewHolder;
import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;

public class StoreBannerAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        return item instanceof StoreBannerItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // Banner rows are built on the feed banner layout.
        return new StoreBannerViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_banner_view));
    }
}
