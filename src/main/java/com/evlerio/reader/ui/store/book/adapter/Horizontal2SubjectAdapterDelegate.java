package com.evlerio.reader.ui.store.book.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.book.data.HorizontalSubjectItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.store.R;

/**
 * Claims a HorizontalSubjectItem only when isTargetType(2) holds, and rejects every other feed
 * item type. Items of the same class that pass isTargetType(3) are claimed by
 * Horizontal3SubjectAdapterDelegate instead. Matching items get a Horizontal2SubjectViewHolder
 * over the two-subject layout.
 */
public class Horizontal2SubjectAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        if (feedItem instanceof HorizontalSubjectItem) {
            return ((HorizontalSubjectItem) feedItem).isTargetType(2);
        }
        return false;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup viewGroup) {
        return new Horizontal2SubjectViewHolder(new BaseViewHolder.AsyncContentContainer(viewGroup, R.layout.store__feed_horizontal_2subject));
    }
}
