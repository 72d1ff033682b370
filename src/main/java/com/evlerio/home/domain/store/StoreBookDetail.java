/*
 * A store book detail read from a response with a "data" book object and an "extend" block. It is
 * filled only when extend carries a positive show_style, which isValid also requires.
 */
package com.evlerio.home.domain.store;

import com.evlerio.home.domain.shelf.BookBaseInfo;

import org.json.JSONObject;

public class StoreBookDetail extends BookBaseInfo {
    public int mShowStyle;

    public String mBanner;

    public StoreBookDetail() {
        this.mShowStyle = -1;
        this.mBanner = "";
    }

    /**
     * A skipped parse leaves mShowStyle at -1, so such an object is never valid.
     */
    @Override
    public boolean isValid() {
        return super.isValid() && this.mShowStyle > 0;
    }

    @Override
    public void parseJSONObject(JSONObject json) {
        JSONObject extend = json.optJSONObject("extend");
        JSONObject bookItem = json.optJSONObject("data");
        if (json == null || bookItem == null)
            return;

        // Returning here keeps every field at its default instead of filling a half-parsed detail.
        if (extend == null || extend.optInt("show_style") <= 0)
            return;

        super.parseJSONObject(bookItem);
        // Set after super parsing, so the top-level "desc" replaces any summary the book object
        // supplied.
        this.mSummary = json.optString("desc");
        if (extend != null) {
            this.mShowStyle = extend.optInt("show_style");
        }
        this.mBanner = json.optString("banner");
    }
}
