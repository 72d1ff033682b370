/*
 * Shows one banner image and makes the card clickable. The image is loaded with Glide and cropped
 * by the store banner crop transformation. Unlike the other holders, it looks up its image view
 * right in the constructor, so the view passed in must already contain that id. Carousel card
 * pages and the single banner both reuse it.
 */
package com.evlerio.reader.ui.store.adapter.banner;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evlerio.reader.ui.general.glide.StoreBannerCropTransformation;
import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.store.R;

public class BannerCardViewHolder extends BaseImageViewHolder<AdItem> {
    ImageView mBannerImg;

    public BannerCardViewHolder(@NonNull View itemView) {
        super(itemView);
        mBannerImg = itemView.findViewById(R.id.store_feed_banner_card_image);
    }

    @Override
    public void onBindView(AdItem data) {
        super.onBindView(data);
        // Passes a prepared Glide request rather than a bare URL, so the crop transformation
        // applies before the image reaches mBannerImg.
        bindImageView(Glide.with(mContext).load(data.bannerUrl)
                .transform(new BitmapTransformation[]{new StoreBannerCropTransformation(mContext)}), mBannerImg);
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
