/*
 * Works out which concrete catalogue class a JSON object handed to Gson as Data belongs to by
 * looking for an id key, then parses the whole object again into that class. Keys are tried in a
 * fixed order, and an object with none of them becomes null.
 */
package com.evlerio.reader.ui.store.utils;

import com.evlerio.reader.ui.store.data.cms.AudioBook;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.ComicBook;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.Fiction;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BookDeserializer implements JsonDeserializer<Data> {
    /**
     * A plain instance without this adapter, so the concrete classes are read by default
     * reflection.
     */
    private Gson mGson = new Gson();

    @Override
    public Data deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // Order matters: an object carrying both audio_id and book_id becomes an AudioBook.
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
