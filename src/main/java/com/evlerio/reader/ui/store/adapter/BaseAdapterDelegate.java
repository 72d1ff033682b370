/*
 * Routes feed items of one kind to a view holder inside an adapter-delegate list, and forwards
 * recycle, attach and detach events to BaseViewHolder's notify methods. Subclasses decide which
 * items they claim and build the holder. The base class keeps the current item list and pushes it
 * to the holder, so getRealItem can index it by adapter position.
 */
package com.evlerio.reader.ui.store.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.reader.ui.store.data.FeedItem;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.util.List;

public abstract class BaseAdapterDelegate extends AdapterDelegate<List<FeedItem>> {
    protected List<FeedItem> mRealItemList;
    protected BaseViewHolder mBaseViewHolder;

    @Override
    protected boolean isForViewType(@NonNull List<FeedItem> items, int position) {
        // Rejecting position == items.size() keeps the trailing slot free for
        // FooterAdapterDelegate, which claims exactly that position.
        if (position >= items.size()) {
            return false;
        }
        mRealItemList = items;
        // Only the most recently created holder receives the new list here; earlier holders keep
        // the list they were given at creation.
        if (mBaseViewHolder != null) {
            mBaseViewHolder.updateRealItemList(mRealItemList);
        }
        return isForFeedItem(items.get(position));
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        mBaseViewHolder = createViewHolder(parent);
        mBaseViewHolder.updateRealItemList(mRealItemList);
        return mBaseViewHolder;
    }

    @Override
    protected void onBindViewHolder(@NonNull List<FeedItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        FeedItem item = items.get(position);
        ((BaseViewHolder) holder).bindView(item);
    }

    @Override
    protected void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ((BaseViewHolder) holder).notifyViewRecycled();
    }

    @Override
    protected void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        ((BaseViewHolder) holder).notifyViewAttachedToWindow();
    }

    @Override
    protected void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        ((BaseViewHolder) holder).notifyViewDetachedFromWindow();
    }

    @NonNull
    protected abstract BaseViewHolder createViewHolder(@NonNull ViewGroup parent);

    protected abstract boolean isForFeedItem(FeedItem feedItem);
}
