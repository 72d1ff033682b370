/*
 * Routes Horizontal3AudioItem rows in the feed to a holder that shows up to three audio book
 * cards, using the store__feed_horizontal_3audio layout wrapped in the base holder's content
 * container.
 */
package com.evlerio.reader.ui.store.audio.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.audio.data.Horizontal3AudioItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

public class Horizontal3AudioAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem viewData) {
        return viewData instanceof Horizontal3AudioItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new Horizontal3AudioViewHolder(
            new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_horizontal_3audio));
    }
}
