/*
 * Builds one category group from a JSON object, keeping its book count and those category items
 * that pass CategoryItem's checks; CategoryService drops any group whose isValid fails.
 */
package com.evlerio.home.domain.category;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryGroupData {

    public String mCategoryName; // 目录名
    public String mSubTitle; // 副码名
    public int mCount = 0; // 目录下的图书总数

    public List<CategoryItem> mCategoryItemList = new LinkedList<>(); // 目录下的图书封面item列表

    public CategoryGroupData(JSONObject categoryData, String categoryName, String subTitle) {

        // Any failure here, such as a null categoryData or a missing "items" array, is swallowed;
        // name and subtitle are already set, but mCount may stay 0 and the list empty, so isValid
        // then reports false.
        try {
            mCategoryName = categoryName;
            mSubTitle = subTitle;
            mCount = categoryData.optInt("count");

            JSONArray categoryItemArray = categoryData.getJSONArray("items");
            for (int i = 0; i < categoryItemArray.length(); i++) {
                JSONObject categoryItem = categoryItemArray.optJSONObject(i);

                if (categoryItem != null) {
                    CategoryItem item = new CategoryItem(categoryItem);
                    if (item.isValid()) {
                        mCategoryItemList.add(item);
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    public boolean isValid() {
        return mCount > 0 && mCategoryItemList.size() > 0;
    }
}
