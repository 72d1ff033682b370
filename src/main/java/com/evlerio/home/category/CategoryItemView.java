/*
 * Tile for one category item: it inflates its layout into itself, and setCategoryItem keeps the
 * item and shows its title in the text label.
 */
package com.evlerio.home.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.home.R;
import com.evlerio.home.domain.category.CategoryItem;

public class CategoryItemView extends FrameLayout {

    private CategoryItem mItem;

    public CategoryItemView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.category__item__view, this, true);
    }

    /**
     * Stores the item and shows its title; the layout is already inflated by the constructor.
     */
    public void setCategoryItem(CategoryItem item) {
        mItem = item;

        TextView titleView = (TextView) findViewById(R.id.category__item__text_label);
        titleView.setText(item.mTitle);
    }
}
