/*
 * Pairs a submenu category id and label with a sort rule; mRule stays null until setRule is
 * called.
 */
package com.evlerio.home.domain.category;

public class CategorySubmenuItem {

    public String mCategoryId = "";
    public String mTitle = "";
    public CategoryUrlLoader.RequestRule mRule;

    public CategorySubmenuItem(String categoryId, String title) {
        mCategoryId = categoryId;
        mTitle = title;
    }

    public void setRule(CategoryUrlLoader.RequestRule rule) {
        mRule = rule;
    }
}
