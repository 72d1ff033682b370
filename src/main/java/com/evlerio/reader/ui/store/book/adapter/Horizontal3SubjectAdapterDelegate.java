package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.HorizontalSubjectItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

/**
 * Claims a HorizontalSubjectItem only when isTargetType(3) holds, and rejects every other feed
 * item type. Items that pass isTargetType(2) go to Horizontal2SubjectAdapterDelegate instead.
 * Matching items get a Horizontal3SubjectViewHolder over the three-subject layout.
 */
public class Horizontal3SubjectAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        if (feedItem instanceof HorizontalSubjectItem) {
            return ((HorizontalSubjectItem) feedItem).isTargetType(3);
        }
        return false;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup viewGroup) {
        return new Horizontal3SubjectViewHolder(new BaseViewHolder.AsyncContentContainer(viewGroup, R.layout.store__feed_horizontal_3subject));
    }
}
