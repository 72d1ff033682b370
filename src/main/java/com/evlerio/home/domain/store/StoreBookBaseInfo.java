/*
 * Copies one store book's id, title, cover, summary, authors and prices out of a JSON object,
 * defaulting absent strings to "" and absent prices to 0.
 */
package com.evlerio.home.domain.store;

import android.text.TextUtils;

import org.json.JSONObject;

public class StoreBookBaseInfo {
    public String mBookId;
    public String mTitle;
    public String mCoverUri;
    public String mSummary;
    public String mAuthor;
    public Double mPrice;
    public Double mNewPrice;

    public StoreBookBaseInfo(JSONObject json){
        // The id falls back through book_id, fiction_id and comic_id, taking the first that is
        // non-empty; {"fiction_id":"7"} gives "7", and none of them gives "".
        this.mBookId = json.optString("book_id", "");
        if(TextUtils.isEmpty(this.mBookId)){
            this.mBookId = json.optString("fiction_id", "");
        }
        if(TextUtils.isEmpty(this.mBookId)){
            this.mBookId = json.optString("comic_id", "");
        }
        this.mTitle = json.optString("title", "");
        this.mCoverUri = json.optString("cover", "");
        this.mSummary = json.optString("summary", "");
        this.mAuthor = json.optString("authors", "");
        // Boxed but never null here; a missing or non-numeric price becomes 0.
        this.mPrice = json.optDouble("price", 0);
        this.mNewPrice = json.optDouble("new_price", 0);
    }
}
