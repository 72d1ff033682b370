/*
 * Reads a recommendation title and reference id from a JSON object and turns the id into a fiction
 * topic link. toString writes the same two keys back out as JSON.
 */
package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.domain.store.DkServerUriConfig;

import org.json.JSONObject;

public class BookshelfRecommendData {

    private final String mRecommendTitle;

    private final String mRecommendId;

    private BookshelfRecommendData(JSONObject dataJson) throws Throwable {
        mRecommendTitle = dataJson.getString("ad_name");
        mRecommendId = dataJson.getString("reference_id");
    }

    public String getRecommendTitle() {
        return mRecommendTitle;
    }

    public String getRecommendUrl() {
        return DkServerUriConfig.get().getFictionTopicUrl(mRecommendId, null);
    }

    /**
     * Returns null instead of throwing when the input is null or lacks either key, so callers must
     * check the result.
     */
    public static BookshelfRecommendData parseData(JSONObject dataItem) {
        BookshelfRecommendData data = null;
        try {
            data = new BookshelfRecommendData(dataItem);
        } catch (Throwable e) {

        }
        return data;
    }

    @Override
    public String toString() {
        JSONObject result = new JSONObject();
        // Failures while building the JSON are ignored, so the output may lack a key.
        try {
            result.put("ad_name", mRecommendTitle);
            result.put("reference_id", mRecommendId);

        } catch (Throwable t) {
        }

        return result.toString();
    }
}
