/*
 * Shows a NewbieEntryItem in the store feed as one clickable banner image. The delegate claims
 * items by type and wraps the layout in an asynchronously inflated container. The holder picks up
 * its ImageView only after inflation, and binding loads the item's bannerUrl into it.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseAdapterDelegate;
import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.NewbieEntryItem;
import com.evlerio.store.R;

public class NewbieEntryAdapterDelegate extends BaseAdapterDelegate {
    @Override
    protected boolean isForFeedItem(FeedItem feedItem) {
        return feedItem instanceof NewbieEntryItem;
    }

    @NonNull
    @Override
    protected BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
        return new NewbieEntryViewHolder(new BaseViewHolder.AsyncContentContainer(parent,
                R.layout.store__feed_newbie_entry));
    }

    static class NewbieEntryViewHolder extends BaseImageViewHolder<NewbieEntryItem> {
        ImageView mImageView;

        public NewbieEntryViewHolder(@NonNull View itemView) {
            super(itemView);
            // The container inflates its layout later, so the image view can only be looked up in
            // this callback; until it runs, mImageView is still null.
            runAfterViewInflated(new Runnable() {
                @Override
                public void run() {
                    // The container's content view is the inflated layout itself, so it is cast
                    // straight to ImageView rather than found by id.
                    mImageView = (ImageView) ((BaseViewHolder.AsyncContentContainer) itemView).getContentView();
                }
            });
        }

        @Override
        protected boolean enableClick() {
            return true;
        }

        @Override
        public void onBindView(NewbieEntryItem item) {
            super.onBindView(item);
            // The superclass binds first; the banner is then loaded into the view captured after
            // inflation.
            bindImageView(item.bannerUrl, mImageView);
        }
    }
}
