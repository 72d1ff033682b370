package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.Horizontal4PutawayBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

/**
 * Routes every Horizontal4PutawayBookItem in the feed to a Horizontal4PutawayViewHolder. The
 * holder is built over the four-book layout, wrapped in an AsyncContentContainer so that its child
 * views are looked up only after inflation.
 */
public class Horizontal4PutawayAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof Horizontal4PutawayBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup viewGroup) {
        return new Horizontal4PutawayViewHolder(new BaseViewHolder.AsyncContentContainer(viewGroup, R.layout.store__feed_horizontal_4putaway));
    }
}
