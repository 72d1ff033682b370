/*
 * Shows a banner item's image in a recycler row, loading bannerUrl with Glide into the card image
 * view with a placeholder while it loads and source data kept in the disk cache; rows respond to
 * clicks.
 */
package com.evlerio.home.store.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evlerio.home.R;
import com.evlerio.home.store.data.StoreBannerItem;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;

public class StoreBannerViewHolder extends BaseViewHolder<StoreBannerItem> {
    ImageView mBannerImg;

    public StoreBannerViewHolder(@NonNull final View itemView) {
        super(itemView);

        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                // The image view is looked up only once the layout exists, so mBannerImg is null
                // until then.
                mBannerImg = (ImageView) itemView.findViewById(R.id.store_feed_banner_card_image);
            }
        });
    }

    @Override
    public void onBindView(StoreBannerItem data) {
        super.onBindView(data);

        final StoreBannerItem item = data;
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                // The deferred task may run after this holder was rebound or recycled; skipping
                // then keeps a stale image out of the row.
                if (mData != item || mRecycled) return;
                Glide.with(mContext).load(item.bannerUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.shelf__book_item_bg)
                        .into(mBannerImg);
            }
        });
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
