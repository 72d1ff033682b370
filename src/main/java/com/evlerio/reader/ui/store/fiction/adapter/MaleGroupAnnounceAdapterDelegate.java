/*
 * Adapter delegate for GroupAnnounceItem entries. It builds a GroupAnnounceViewHolder from the
 * male group layout and passes in the male per-title layout used by the rotating switcher.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.data.GroupAnnounceItem;
import com.evlerio.store.R;

public class MaleGroupAnnounceAdapterDelegate extends BaseAdapterDelegate{
    @Override
    protected boolean isForFeedItem(FeedItem item) {
        // Matches the same type as the female delegate; only the two layouts differ.
        return item instanceof GroupAnnounceItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // The second argument is the layout inflated for each title shown by the switcher.
        return new GroupAnnounceViewHolder(
                new BaseViewHolder.AsyncContentContainer(parent, R.layout.store__feed_group_announce_male),
                R.layout.store__feed_announce_item_male);
    }
}
