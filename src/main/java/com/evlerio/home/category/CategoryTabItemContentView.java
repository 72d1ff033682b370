/*
 * Displays the items of one CategoryGroupData as a grid, using an anonymous adapter over the
 * group's item list that creates a CategoryItemView for each position.
 */
package com.evlerio.home.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.domain.category.CategoryGroupData;

public class CategoryTabItemContentView extends GridItemsView {
    public CategoryTabItemContentView(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets four columns and a 25.5 dip row spacing; the context-only
     * constructor keeps the base grid defaults.
     */
    public CategoryTabItemContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(4);
        setRowSpacing(UiUtils.dip2px(getContext(), 25.5F));
    }

    public void setCategoryGroupData(CategoryGroupData _categoryData) {
        HatGridView.GridAdapter gridAdapter = new HatGridView.GridAdapter() {
            // The adapter reads the group's list on every call, so count and items follow that
            // list until a new adapter replaces it.
            CategoryGroupData categoryData = _categoryData;

            @Override
            public int getItemCount() {
                return categoryData.mCategoryItemList.size();
            }

            @Override
            public Object getItem(int position) {
                return categoryData.mCategoryItemList.get(position);
            }

            @Override
            public View getItemView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so each call builds a new item view.
                CategoryItemView itemView = new CategoryItemView(CategoryTabItemContentView.this.getContext());
                itemView.setCategoryItem(categoryData.mCategoryItemList.get(position));
                return itemView;
            }
        };

        setAdapter(gridAdapter);
        gridAdapter.notifyItemsChanged();
    }
}
