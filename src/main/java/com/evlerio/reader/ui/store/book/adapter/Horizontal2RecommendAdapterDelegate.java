/*
 * Routes every Horizontal2RecommendBookItem in the feed to a Horizontal2RecommendViewHolder. The
 * holder is built over the two-book recommendation layout, wrapped in an AsyncContentContainer so
 * that its child views are looked up only after inflation.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.Horizontal2RecommendBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class Horizontal2RecommendAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof Horizontal2RecommendBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup viewGroup) {
        return new Horizontal2RecommendViewHolder(new BaseViewHolder.AsyncContentContainer(viewGroup, R.layout.store__feed_horizontal_2recommend));
    }
}
