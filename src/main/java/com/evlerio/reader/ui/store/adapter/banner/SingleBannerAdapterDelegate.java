/*
 * Sends SingleBannerItem feed entries to SingleBannerViewHolder, inflating the single banner
 * layout through the async content container.
 */
package com.evlerio.reader.ui.store.adapter.banner;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.store.R;

public class SingleBannerAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof SingleBannerItem;
    }

    @Override
    @NonNull
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new SingleBannerViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_single_banner));
    }
}
