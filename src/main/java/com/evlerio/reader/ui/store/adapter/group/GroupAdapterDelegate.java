/*
 * Routes group header items in the feed to their own view holder: the adapter asks isForFeedItem
 * about each item, and for matches builds a GroupViewHolder whose store__feed_group layout is
 * wrapped in a BaseViewHolder.AsyncContentContainer.
 */
package com.evlerio.reader.ui.store.adapter.group;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.store.R;

public class GroupAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem viewData) {
        // Matches GroupItem and any subclass of it.
        return viewData instanceof GroupItem;
    }

    @Override
    @NonNull
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new GroupViewHolder(
            new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_group));
    }
}
