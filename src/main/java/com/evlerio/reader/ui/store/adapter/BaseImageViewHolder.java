/*
 * Gives image-showing holders one way to start Glide loads into ImageViews and records every
 * target view. When the holder is recycled, each recorded load is cleared before the holder is
 * bound to another item. The string-URL overloads show a shared color placeholder while loading.
 */
package com.evlerio.reader.ui.store.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evlerio.store.R;

import java.util.LinkedList;

public abstract class BaseImageViewHolder<T> extends BaseViewHolder<T> {
    private final LinkedList<View> mGlideViews = new LinkedList<>();

    public BaseImageViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * 统一使用Glide加载图片
     */
    protected void bindImageView(DrawableRequestBuilder builder, ImageView view) {
        builder.into(view);

        // 保存View引用
        mGlideViews.add(view);
    }
    protected void bindImageView(String url, ImageView view) {
        Glide.with(mContext).load(url).placeholder(R.color.general__shared__c10).into(view);

        // 保存View引用
        mGlideViews.add(view);
    }

    protected void bindImageView(String url, ImageView view, BitmapTransformation transformation) {
        Glide.with(mContext).load(url).placeholder(R.color.general__shared__c10).transform(transformation).into(view);

        // 保存View引用
        mGlideViews.add(view);
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        // Draining the list clears a view once for each time it was recorded, and leaves the list
        // empty for the next bind.
        while (!mGlideViews.isEmpty()) {
            Glide.clear(mGlideViews.pollFirst());
        }
    }
}
