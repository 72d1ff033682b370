/*
 * Adapter delegate that claims Horizontal2FictionItem entries and shows them with a
 * HorizontalBookListViewHolder over the two-book horizontal layout.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal2FictionItem;
import com.evlerio.store.R;

public class Horizontal2FictionAdapterDelegate extends BaseAdapterDelegate{

    @Override
    protected boolean isForFeedItem(FeedItem item) {
        return item instanceof Horizontal2FictionItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // The holder only creates slot holders for the item ids present in this layout, so the
        // layout decides how many books appear.
        return new HorizontalBookListViewHolder(
                new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_horizontal_2fiction));
    }

}
