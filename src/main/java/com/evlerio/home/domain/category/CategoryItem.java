/*
 * Holds one category cover entry read from JSON; optString yields an empty string for a missing
 * key, so isValid rejects an entry lacking any of cover, id or label.
 */
package com.evlerio.home.domain.category;

import android.text.TextUtils;

import org.json.JSONObject;

public class CategoryItem {
    public String mCover;
    public String mCategoryId;
    public String mTitle; // 二级目录

    public CategoryItem(JSONObject jsonObject) {
        mCover = jsonObject.optString("new_image2");
        mCategoryId = jsonObject.optString("category_id");
        mTitle = jsonObject.optString("label");
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mCover) && !TextUtils.isEmpty(mCategoryId)
                && !TextUtils.isEmpty(mTitle);
    }
}
