/*
 * Shows up to four submenu entries in one row. Each CategorySubmenuItem is bound to one of four
 * fixed TextViews from the inflated layout, and clicks go to a listener. The TextViews are looked
 * up on the first setupData call, so the layout must already be inflated by then. A click goes to
 * the rule callback when the item carries a rule and to the category callback otherwise. The
 * listener is read at click time, so it may be set before or after setupData.
 */
package com.evlerio.home.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evlerio.home.R;
import com.evlerio.home.domain.category.CategorySubmenuItem;

import java.util.ArrayList;
import java.util.List;

public class CategorySubmenuRowView extends ConstraintLayout {
    private List<TextView> mSubList = new ArrayList<>();
    private CategorySubmenuListener mListener;

    public CategorySubmenuRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupData(List<CategorySubmenuItem> items) {
        // The four children are collected only once, so rebinding a row reuses them instead of
        // adding duplicates.
        if (mSubList.size() == 0) {
            TextView textView = findViewById(R.id.category_list__sub_child_view_1);
            mSubList.add(textView);
            TextView textView2 = findViewById(R.id.category_list__sub_child_view_2);
            mSubList.add(textView2);
            TextView textView3 = findViewById(R.id.category_list__sub_child_view_3);
            mSubList.add(textView3);
            TextView textView4 = findViewById(R.id.category_list__sub_child_view_4);
            mSubList.add(textView4);
        }
        if (items == null) {
            return;
        }
        // Binds min(4, items.size()) slots. With 6 items only the first 4 show; with 2 items,
        // slots 3 and 4 keep their layout visibility and any earlier text and listener.
        for (int i = 0; i < Math.min(mSubList.size(), items.size()); i++) {
            CategorySubmenuItem item = items.get(i);
            TextView child = mSubList.get(i);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        if (item.mRule == null) {
                            mListener.menuCategoryItemViewSelected(v, item);
                        } else {
                            mListener.menuRuleItemViewSelected(v, item.mRule);
                        }
                    }
                }
            });
            child.setVisibility(VISIBLE);
            child.setText(item.mTitle);
        }
    }

    /**
     * Returns the first slot even when no item was bound to it; it is null only before setupData
     * has run.
     */
    public View getFirstItemSelected() {
        if (mSubList.size() != 0) {
            return mSubList.get(0);
        }
        return null;
    }

    public void addSubmenuSelectedListener(CategorySubmenuListener listener) {
        mListener = listener;
    }
}
