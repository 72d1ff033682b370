package com.evlerio.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerio.reader.common.cache.ListCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drafts the user typed but didn't send (replies, comments...), kept by key across restarts so
 * the text is still there when the user comes back.
 */
public class InputContentCache {
    private static final String PREFS = "input_content_cache";

    private static SharedPreferences prefs() {
        return DkApp.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized <T> Object getObject(String key, ListCache.DataItemDeserializer<T, JSONObject> deserializer) {
        final String text = prefs().getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            return deserializer.deserializeItemFromJson(key, new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    public static synchronized <T> void putObject(String key, T object, ListCache.DataItemSerializer<T, JSONObject> serializer) {
        final JSONObject json = object == null ? null : serializer.serializeItemToJson(object, null);
        if (json == null) {
            remove(key);
        } else {
            prefs().edit().putString(key, json.toString()).apply();
        }
    }

    public static synchronized void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
