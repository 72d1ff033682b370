/*
 * Reads one comment's title, content, id and rate from JSON; missing keys give empty strings and a
 * rate of 0.
 */
package com.evlerio.home.domain.store;

import org.json.JSONObject;

public class OwnerCommentItem {
    public String mTitle;
    public String mContent;
    public String mId;
    public int mRate;

    public OwnerCommentItem(JSONObject json) {
        this.mTitle = json.optString("title");
        this.mContent = json.optString("content");
        this.mId = json.optString("id");
        this.mRate = json.optInt("rate");
    }
}
