package com.evlerio.reader.domain.store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discount on one chapter of a serial: its price during [start, end) (seconds) and the price
 * before. toString gives the JSON the constructor reads.
 */
public class DkFictionChapterDiscountInfo {
    public String mChapterId = "";
    public int mPrice = 0;
    public int mOldPrice = 0;
    public int mDiscount = 0;
    public long mStartTime = 0;
    public long mEndTime = 0;

    public DkFictionChapterDiscountInfo(JSONObject json) {
        mChapterId = json.optString("chapter_id");
        mPrice = json.optInt("price");
        mOldPrice = json.optInt("old_price");
        mDiscount = json.optInt("discount");
        mStartTime = json.optLong("start_time");
        mEndTime = json.optLong("end_time");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("chapter_id", mChapterId);
            json.put("price", mPrice);
            json.put("old_price", mOldPrice);
            json.put("discount", mDiscount);
            json.put("start_time", mStartTime);
            json.put("end_time", mEndTime);
        } catch (JSONException e) {
            // the keys are fixed and the values plain
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
