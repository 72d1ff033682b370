/*
 * Puts the ranking block into the store feed. It claims only RankingItem entries and builds a
 * RankingViewHolder on an async content container for the ranking layout.
 */
package com.evlerio.reader.ui.store.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.RankingItem;
import com.evlerio.store.R;

public class RankingAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof RankingItem;
    }

    @Override
    @NonNull
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new RankingViewHolder(new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_ranking_view));
    }
}
