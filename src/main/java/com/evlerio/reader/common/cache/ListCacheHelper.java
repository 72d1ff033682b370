package com.evlerio.reader.common.cache;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * How a list cache stores its info and items: the info as a JSON object, each item as its JSON
 * form under its unique id, optionally a smaller "core properties" form read when the whole item
 * isn't needed, and property columns the store can sort and filter by.
 */
public interface ListCacheHelper<TInfo, TItem, TItemJson> extends ListCache.DataItemSerializer<TItem, TItemJson>,
        ListCache.DataItemDeserializer<TItem, TItemJson> {
    JSONObject serializeInfoToJson(TInfo info);

    TInfo deserializeInfoFromJson(JSONObject json);

    ListCache.PropertyDefinition[] getPropertyDefinitions();

    ContentValues getPropertyValues(TItem item);
}
