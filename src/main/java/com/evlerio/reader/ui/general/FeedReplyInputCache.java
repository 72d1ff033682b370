/*
 * Keeps a draft reply's text in InputContentCache under a key built from a page-specific string,
 * so a half-typed reply can be restored later. The draft goes through a small holder class, which
 * a static serializer and deserializer pair turns into and out of a JSON object with a single
 * "content" field. put and putContent write the draft, get and getContent read it back, and
 * discard removes the entry. Every instance built with the same string reads and writes the same
 * entry.
 */
package com.evlerio.reader.ui.general;

import com.evlerio.reader.InputContentCache;
import com.evlerio.reader.common.cache.ListCache;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedReplyInputCache {

    public static class FeedReplyInput {
        public String mContent;
    }

    private final String mInputContentKey;

    /**
     * Stateless and static, so all instances share it. It ignores the record it is passed and
     * builds a fresh JSON object from the item alone.
     */
    private static ListCache.DataItemSerializer<FeedReplyInput, JSONObject> mInputCommentSerializer =
            new ListCache.DataItemSerializerBase<FeedReplyInput, JSONObject>() {
                @Override
                public JSONObject serializeItemToJson(FeedReplyInput item, JSONObject record) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("content", item.mContent);
                    } catch (JSONException e) {

                    }
                    return jsonObject;
                }

                @Override
                public JSONObject serializeItemCorePropertiesToJson(FeedReplyInput item) {
                    // No separate core properties are kept; only the full record returned above is
                    // used.
                    return null;
                }

                @Override
                public String getUniqueId(FeedReplyInput item) {
                    // Each draft has the same empty id; only the key chosen in the constructor
                    // tells entries apart.
                    return "";
                }
            };

    private static ListCache.DataItemDeserializer<FeedReplyInput, JSONObject> mInputCommentDeserializer =
            new ListCache.DataItemDeserializer<FeedReplyInput, JSONObject>() {
                @Override
                public FeedReplyInput deserializeItemFromJson(String uniqueId, JSONObject record) {
                    if (record != null) {
                        FeedReplyInput feedInput = new FeedReplyInput();
                        // optString gives "" when the field is absent, so a stored record always
                        // yields non-null content.
                        feedInput.mContent = record.optString("content");

                        return feedInput;
                    }
                    // A missing record gives null, which getContent turns into "".
                    return null;
                }

                @Override
                public FeedReplyInput deserializeCorePropertiesFromJson(
                        String uniqueId, JSONObject record) {
                    return null;
                }
            };

    public FeedReplyInputCache(String pageUriHashCode) {
        // Instances built with the same string share one cache entry; for example "abc" always
        // maps to "feed_reply_abc".
        mInputContentKey = "feed_reply_" + pageUriHashCode;
    }

    public FeedReplyInput get() {
        return (FeedReplyInput) InputContentCache
                .getObject(mInputContentKey, mInputCommentDeserializer);
    }

    public String getContent() {
        FeedReplyInput cache = get();
        // Callers get "" rather than null when no draft is stored.
        return cache == null ? "" : cache.mContent;
    }

    public void put(FeedReplyInput input) {
        InputContentCache.putObject(mInputContentKey, input, mInputCommentSerializer);
    }

    public void putContent(String content) {
        FeedReplyInput input = new FeedReplyInput();
        input.mContent = content;

        put(input);
    }

    public void discard() {
        InputContentCache.remove(mInputContentKey);
    }
}
