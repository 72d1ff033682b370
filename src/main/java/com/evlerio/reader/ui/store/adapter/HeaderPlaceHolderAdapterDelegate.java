/*
 * Reserves blank space for PlaceHolderItem rows, using a plain full-width view of a fixed height
 * given to the delegate.
 */
package com.evlerio.reader.ui.store.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.PlaceHolderItem;

public class HeaderPlaceHolderAdapterDelegate extends BaseAdapterDelegate {
    private final int mHeight;

    /**
     * Each header holder created by this delegate gets this same height.
     */
    public HeaderPlaceHolderAdapterDelegate(int height) {
        mHeight = height;
    }

    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof PlaceHolderItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // A plain View is not an async container, so the holder counts as inflated and binds run
        // at once.
        return new HeaderViewHolder(new View(parent.getContext()), mHeight);
    }

    private static class HeaderViewHolder extends BaseViewHolder {
        public HeaderViewHolder(@NonNull View itemView, int height) {
            super(itemView);

            // heightPx
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));
        }
    }
}
