/*
 * Binds one AdItem cell of the category grid: the title text goes to the title view, and the
 * banner URL is loaded into the icon through the base class's image binding. Because enableClick
 * returns true, each cell is clickable.
 */
package com.evlerio.reader.ui.store.adapter.category;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.store.R;

public class CategoryItemViewHolder extends BaseImageViewHolder<AdItem> {
    private TextView mTitle;
    private ImageView mIcon;

    public CategoryItemViewHolder(@NonNull View itemView) {
        super(itemView);
        mTitle = itemView.findViewById(R.id.store_feed_category_title);
        mIcon = itemView.findViewById(R.id.store_feed_category_icon);
    }

    @Override
    public void onBindView(AdItem data) {
        super.onBindView(data);
        mTitle.setText(data.title);
        bindImageView(data.bannerUrl,mIcon);
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
