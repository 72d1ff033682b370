/*
 * Builds a two-part category submenu: one row of rule entries and a grid of category entries split
 * into rows of four, each row a CategorySubmenuRowView. It is the listener for every row it
 * creates. It keeps one selected view for the category group and one for the rule group, and
 * forwards each selection to its own listener. The two selections are tracked separately, so
 * choosing a rule leaves the selected category highlighted and vice versa. Only the context-only
 * constructor inflates the submenu layout; the attribute-set constructor inflates nothing.
 */
package com.evlerio.home.category;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.home.R;
import com.evlerio.home.domain.category.CategorySubmenuItem;
import com.evlerio.home.domain.category.CategoryUrlLoader;

import java.util.ArrayList;
import java.util.List;

public class CategorySubmenuView extends FrameLayout implements CategorySubmenuListener {
    private List<CategorySubmenuItem> mMenuItems = new ArrayList<>();
    /**
     * Currently highlighted category entry; it starts as the first entry of the first row.
     */
    private View mSeletctedView;
    /**
     * Currently highlighted rule entry; it starts as the first entry of the rule row.
     */
    private View mRuleSelectedView;
    private CategorySubmenuListener mListener;

    public CategorySubmenuView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        LayoutInflater.from(getContext()).inflate(R.layout.category_list__sub_menu, this);
    }

    public CategorySubmenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSubmenuSelectedListener(CategorySubmenuListener listener) {
        mListener = listener;
    }


    public void setupData(List<CategorySubmenuItem> items) {
        // Runs at most once: a later call returns early even with different items, so the grid is
        // never rebuilt. The items list must not be null.
        if (mMenuItems.size() > 0) {
            return;
        }
        mMenuItems.addAll(items);
        LinearLayout model = findViewById(R.id.category_list__sub_menu_content_b);
        // Ceiling division into rows of four: 9 items give 9 / 4 = 2, plus 1 for the remainder, so
        // 3 rows.
        int count = mMenuItems.size() / 4 + ((mMenuItems.size() % 4) > 0 ? 1 : 0);
        for (int i = 0; i < count; i++) {
            CategorySubmenuRowView rowView = (CategorySubmenuRowView) LayoutInflater.from(getContext())
                    .inflate(R.layout.category_list__sub_menu_child_view, null);
            model.addView(rowView);
            rowView.addSubmenuSelectedListener(this);
            // Row i covers indexes i*4 up to but excluding min(i*4+4, size); for 9 items the third
            // row gets only index 8.
            int end = Math.min((i * 4 + 4), mMenuItems.size());
            rowView.setupData(mMenuItems.subList(i * 4, end));
            // Preselects the first category entry; an empty list builds no row, so nothing is
            // preselected.
            if (i == 0) {
                mSeletctedView = rowView.getFirstItemSelected();
                mSeletctedView.setSelected(true);
            }
        }
    }

    @Override
    public void menuRuleItemViewSelected(View v, CategoryUrlLoader.RequestRule rule) {
        // Clears the previous rule highlight before marking the clicked view, so only one rule
        // entry stays selected.
        if (mRuleSelectedView != null) {
            mRuleSelectedView.setSelected(false);
        }
        v.setSelected(true);
        mRuleSelectedView = v;
        if (mListener != null) {
            mListener.menuRuleItemViewSelected(v, rule);
        }
    }

    @Override
    public void menuCategoryItemViewSelected(View v, CategorySubmenuItem item) {
        // Same single-selection handling as for rules, kept apart from the rule selection.
        if (mSeletctedView != null) {
            mSeletctedView.setSelected(false);
        }
        v.setSelected(true);
        mSeletctedView = v;
        if (mListener != null) {
            mListener.menuCategoryItemViewSelected(v, item);
        }
    }

    /**
     * Each rule is wrapped in a CategorySubmenuItem with id "0" and the rule's name as title, so
     * the row routes its click to menuRuleItemViewSelected. Only the first four rules get a slot,
     * and each call adds another row.
     */
    public void setupRuleItemView(List<CategoryUrlLoader.RequestRule> requestRules) {
        LinearLayout model = findViewById(R.id.category_list__sub_menu_content_a);
        CategorySubmenuRowView rowView = (CategorySubmenuRowView) LayoutInflater.from(getContext())
                .inflate(R.layout.category_list__sub_menu_child_view, null);
        model.addView(rowView);
        rowView.addSubmenuSelectedListener(this);
        List<CategorySubmenuItem> list = new ArrayList<>();
        for (int i = 0; i < requestRules.size(); i++) {
            CategoryUrlLoader.RequestRule rule = requestRules.get(i);
            CategorySubmenuItem item = new CategorySubmenuItem("0", rule.getName());
            item.setRule(rule);
            list.add(item);
        }
        rowView.setupData(list);
        // The first rule slot is highlighted even when requestRules is empty, since the row hands
        // back its first TextView regardless.
        mRuleSelectedView = rowView.getFirstItemSelected();
        mRuleSelectedView.setSelected(true);
    }
}
