/*
 * Parses channel JSON into a Channel with Gson and registers a custom deserializer for Data. Each
 * Data value is turned into the concrete subtype named by its id key. parseChannel is the entry
 * point, and DataDeserializer reuses the same mGson instance to bind the chosen subtype.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.AudioBook;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Channel;
import com.evlerio.reader.ui.store.data.cms.ComicBook;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.Fiction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ChannelParser {
    private Gson mGson = new GsonBuilder().registerTypeAdapter(Data.class, new DataDeserializer()).create();

    public ChannelParser() {
    }

    public Channel parseChannel(String responseString) {
        try {
            // Any Throwable raised while parsing, including malformed JSON, is swallowed and null
            // is returned, so callers must check for null.
            return this.mGson.fromJson(responseString, Channel.class);
        } catch (Throwable t) {
        }

        return null;
    }

    class DataDeserializer implements JsonDeserializer<Data> {
        @Override
        public Data deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Gson's getAsJsonObject throws on a non-object element; that error reaches
            // parseChannel and ends up as a null result.
            JsonObject jsonObject = json.getAsJsonObject();
            // The keys are tested in a fixed order. An object carrying both ad_id and book_id
            // becomes an Advertisement, and an object with none of the five keys becomes null.
            if (jsonObject.has("ad_id")) {
                JsonElement je = jsonObject.get("data");
                if (je != null && !je.isJsonNull()) {
                    if (je.isJsonObject()) {
                        JsonObject adData = je.getAsJsonObject();
                        // Wrap a single ad object as {"data": [ad]}
                        if (!adData.isJsonNull() && adData.size() != 0 && !adData.has("data")) {
                            jsonObject.remove("data");
                            JsonObject finalObject = new JsonObject();
                            JsonArray ja = new JsonArray();
                            ja.add(adData);
                            finalObject.add("data", ja);
                            jsonObject.add("data", finalObject);
                        }
                    }
                }
                // A data value that is absent, null or already an array reaches Advertisement
                // binding unchanged.
                return mGson.fromJson(json, Advertisement.class);
            }

            if (jsonObject.has("audio_id")) {
                return mGson.fromJson(json, AudioBook.class);
            }

            if (jsonObject.has("comic_id")) {
                return mGson.fromJson(json, ComicBook.class);
            }

            if (jsonObject.has("book_id")) {
                return mGson.fromJson(json, Book.class);
            }

            if (jsonObject.has("fiction_id")) {
                return mGson.fromJson(json, Fiction.class);
            }

            return null;
        }
    }
}
