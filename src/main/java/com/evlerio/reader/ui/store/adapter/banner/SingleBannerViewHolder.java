/*
 * Shows one banner with an optional title and description. After inflation it wraps the same root
 * view in a BannerCardViewHolder, which draws the image and handles the click, and hands the item
 * straight to it. The title and description go through bindHideableTextView. Recycling is
 * forwarded to the inner holder.
 */
package com.evlerio.reader.ui.store.adapter.banner;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.store.R;

public class SingleBannerViewHolder extends BaseViewHolder<SingleBannerItem> {
    TextView title;
    TextView desc;
    BannerCardViewHolder bannerCardViewHolder;

    public SingleBannerViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                // The inner holder shares this holder's root view, so its image id must be in the
                // single banner layout.
                bannerCardViewHolder = new BannerCardViewHolder(itemView);
                title = itemView.findViewById(R.id.store_feed_banner_title);
                desc = itemView.findViewById(R.id.store_feed_banner_desc);
            }
        });
    }

    @Override
    public void onBindView(SingleBannerItem data) {
        super.onBindView(data);
        bannerCardViewHolder.bindView(data);
        bindHideableTextView(data.getTitle(), title);
        bindHideableTextView(data.getDesc(), desc);
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        // The adapter knows nothing of the inner holder, so the recycle notice has to be passed on
        // here for it to release its own state.
        bannerCardViewHolder.notifyViewRecycled();
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
