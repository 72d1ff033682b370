/*
 * Holds one table-of-contents chapter. The constructor throws when title, price or chapter_id is
 * missing or has the wrong type.
 */
package com.evlerio.home.domain.shelf;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterBaseInfo {

    private boolean isFree;
    private String mTitle = "";
    private int mPrice = 0;
    private long mChapterId = -1;

    public ChapterBaseInfo(JSONObject jsonObject, boolean isVipFree) throws JSONException {
        mTitle = jsonObject.getString("title");
        mPrice = jsonObject.getInt("price");
        mChapterId = jsonObject.getLong("chapter_id");
        this.isFree = isVipFree;
    }

    public int getPrice() {
        // The free flag overrides the stored price: a price of 30 with isFree set reads as 0.
        return isFree ? 0 : mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getChapterId() {
        return mChapterId;
    }
}
