/*
 * Callback for submenu picks: one method for a sort rule, one for a subcategory item.
 */
package com.evlerio.home.category;

import android.view.View;

import com.evlerio.home.domain.category.CategorySubmenuItem;
import com.evlerio.home.domain.category.CategoryUrlLoader;

interface CategorySubmenuListener {
    void menuRuleItemViewSelected(View view,CategoryUrlLoader.RequestRule rule);
    void menuCategoryItemViewSelected(View view, CategorySubmenuItem item);
}
