/*
 * Fills a banner cell from a SingleBannerItem. The title is always set, the description goes
 * through bindHideableTextView, and the image is loaded with a StoreBannerCropTransformation built
 * from the holder's context. The grid holders call the package-private constructor, passing child
 * 0 of the cell they just inflated.
 */
package com.evlerio.reader.ui.store.adapter.grid;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.reader.ui.general.glide.StoreBannerCropTransformation;
import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.store.R;

public class GridBannerViewHolder extends BaseImageViewHolder<SingleBannerItem> {

    public TextView mTitleTv;
    public TextView mDescTv;
    public ImageView mBannerImg;

    GridBannerViewHolder(View root) {
        super(root);
        mTitleTv = root.findViewById(R.id.store__feed_book_grid_banner_title);
        mDescTv = root.findViewById(R.id.store__feed_book_grid_banner_desc);
        mBannerImg = root.findViewById(R.id.store__feed_book_grid_banner_banner);
    }

    @Override
    public void onBindView(SingleBannerItem data) {
        super.onBindView(data);

        mTitleTv.setText(data.title);
        bindHideableTextView(data.desc, mDescTv);
        bindImageView(data.bannerUrl, mBannerImg, new StoreBannerCropTransformation(mContext));

    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
