/*
 * Binds a banner card with a title, a subtitle and an image loaded through Glide with a crop
 * transformation. The constructor looks up the three views only after the layout has been
 * inflated. bindView records the data and defers the real binding to that same moment, then drops
 * it if the holder was rebound or recycled in the meantime.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlerio.reader.ui.general.glide.StoreBannerCropTransformation;
import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.store.R;

public class BannerMultTitleViewHolder<T> extends BaseImageViewHolder {
    public TextView mTitleTv;
    public TextView mSubtitleTv;
    public ImageView mBannerImg;

    BannerMultTitleViewHolder(View bookCardView) {
        super(bookCardView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mTitleTv = bookCardView.findViewById(R.id.store_feed_banner_common_title);
                mSubtitleTv = bookCardView.findViewById(R.id.store_feed_banner_common_subtitle);
                mBannerImg = bookCardView.findViewById(R.id.store_feed_banner_common_img);
            }
        });
    }

    /**
     * mData and mRecycled are set at once, before inflation may finish, so a later bindView makes
     * an earlier pending one fail the identity check and skip; only the latest data reaches
     * onBindView.
     */
    public final void bindView(final T data, final String url, final String title, final String subTitle) {
        mData = data;
        mRecycled = false;
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                if (mData != data || mRecycled) {
                    return;
                }
                onBindView(data, url, title, subTitle);
            }
        });
    }

    /**
     * Each view is null-checked because the layout in use may not have that id. A null or empty
     * title or subtitle is shown as "" so that text left over from a reused holder is cleared.
     */
    protected void onBindView(T data, String url, String title, String subTitle) {
        super.onBindView(data);
        if (null != mTitleTv){
            mTitleTv.setText(TextUtils.isEmpty(title)? "":title);
        }

        if (null != mSubtitleTv){
            mSubtitleTv.setText(TextUtils.isEmpty(subTitle)? "":subTitle);
        }

        if(null != mBannerImg){
            Glide.with(mContext).load(url).transform(new StoreBannerCropTransformation(mContext)).into(mBannerImg);
        }
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
