package com.evlerio.reader.common.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items kept as JSON objects.
 */
public class DataItemJSONObjectHelper implements DataItemJsonHelper<JSONObject> {
    public static final DataItemJSONObjectHelper Default = new DataItemJSONObjectHelper();

    @Override
    public String toText(JSONObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * Null for a missing or malformed text.
     */
    @Override
    public JSONObject fromText(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
