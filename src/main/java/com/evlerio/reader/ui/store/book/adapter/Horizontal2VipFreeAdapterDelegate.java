package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.Horizontal2VipFreeBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

/**
 * Routes every Horizontal2VipFreeBookItem in the feed to a Horizontal2VipFreeViewHolder. The
 * holder is built over the two-book VIP free layout, wrapped in an AsyncContentContainer so that
 * its child views are looked up only after inflation.
 */
public class Horizontal2VipFreeAdapterDelegate extends BaseAdapterDelegate {

    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof Horizontal2VipFreeBookItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup viewGroup) {
        return new Horizontal2VipFreeViewHolder(new BaseViewHolder.AsyncContentContainer(viewGroup, R.layout.store__feed_horizontal_2vip_free));
    }
}
