/*
 * Routes every RecommendScrollBannerItem in the feed to a BookScrollBannerViewHolder.
 * isForFeedItem matches by type alone. createViewHolder wraps the scroll banner layout in an
 * AsyncContentContainer, so the holder finds its views only after inflation.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.RecommendScrollBannerItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class BookScrollBannerAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof RecommendScrollBannerItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup viewGroup) {
        return new BookScrollBannerViewHolder(new BaseViewHolder.AsyncContentContainer(viewGroup, R.layout.store__feed_book_scroll_banner));
    }
}
