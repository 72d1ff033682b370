/*
 * Sends banner feed items to the carousel holder. ScrollBannerItem is left out explicitly, because
 * the BannerItem check alone would also match it.
 */
package com.evlerio.reader.ui.store.adapter.banner;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.BannerItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.ScrollBannerItem;
import com.evlerio.store.R;

public class BannerAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof BannerItem && !(feedItem instanceof ScrollBannerItem);
    }

    @Override
    @NonNull
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // The carousel layout is inflated through the async container, so the holder sets up its
        // banner view only after inflation.
        return new BannerViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_banner));
    }
}
