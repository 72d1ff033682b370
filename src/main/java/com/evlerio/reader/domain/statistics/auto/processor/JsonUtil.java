/*
 * JSON helpers that AutoLogManager uses to combine tag extra info and to turn string maps into
 * JSON objects.
 */
package com.evlerio.reader.domain.statistics.auto.processor;

import androidx.annotation.NonNull;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * obj1 is copied first and obj2 second, so obj2 wins on a shared key: {"a":1} and
     * {"a":2,"b":3} give {"a":2,"b":3}. An error stops the copying, and whatever was merged so far
     * is returned.
     */
    public static JSONObject merge(@NonNull JSONObject obj1, @NonNull JSONObject obj2) {
        JSONObject merged = new JSONObject();
        try {
            for (int i = 0; i < obj1.length(); i++) {
                String key = obj1.names().getString(i);
                merged.put(key, obj1.get(key));
            }
            for (int i = 0; i < obj2.length(); i++) {
                String key = obj2.names().getString(i);
                merged.put(key, obj2.get(key));
            }
        } catch (Throwable ignore) {
        }
        return merged;
    }

    /**
     * putOpt skips entries whose key or value is null, so such entries are left out of the result.
     */
    public static JSONObject fromHashMap(@NonNull HashMap<String, String> additionalInfo) {
        JSONObject result = new JSONObject();
        try {
            for (String key : additionalInfo.keySet())
                result.putOpt(key, additionalInfo.get(key));
        } catch (Throwable t) {
        }
        return result;
    }
}
