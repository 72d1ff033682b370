/*
 * Parses search hot words from JSON into a title, a source id and a source code, one at a time or
 * from an array, and exposes them through getters.
 */
package com.evlerio.reader.domain.store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHotWordInfo {
    private String  mTitle;
    private String  mSourceId;
    private int     mSource;

    public SearchHotWordInfo() {
    }

    public SearchHotWordInfo(String title, String sourceId, int source) {
        mTitle = title;
        mSourceId = sourceId;
        mSource = source;
    }

    public static SearchHotWordInfo fromJson(final JSONObject data) {
        if (data == null) {
            return null;
        }
        SearchHotWordInfo ret = new SearchHotWordInfo();
        try {
            // The opt getters do not throw on missing keys: a missing title or source id becomes
            // an empty string, and a missing source becomes 0.
            ret.mTitle = data.optString("title");
            ret.mSourceId = data.optString("source_id");
            ret.mSource = data.optInt("source");
        } catch (Exception e) {
            // ignore
            return null;
        }
        return ret;
    }

    /**
     * Returns null for a null array and a list otherwise. If an element is not a JSON object,
     * getJSONObject throws, and the returned list holds only the entries before it.
     */
    public static List<SearchHotWordInfo> fromJsonArray(final JSONArray data) {
        if (data == null) {
            return null;
        }
        List<SearchHotWordInfo> ret = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                ret.add(SearchHotWordInfo.fromJson(data.getJSONObject(i)));
            }
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSourceId() {
        return mSourceId;
    }

    public int getSource() {
        return mSource;
    }

}
