/*
 * Parses a detail response whose book sits under "book", or under "item" when "book" is absent,
 * and adds tags and related books to the inherited fields. Tags are read from that wrapper before
 * the inherited parse runs on the same wrapper. Each object in the top-level "related" array is
 * parsed by BookBaseInfo.parseJSONObject into mRelatedInfo.
 */
package com.evlerio.home.domain.shelf;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookDetail extends BookBaseInfo {
    public static final String BOOK_KEY = "book";
    public static final String FICTION_KEY = "item";

    @Override
    public void parseJSONObject(JSONObject jsonBook) {
        JSONObject jsonObject = jsonBook.optJSONObject(BOOK_KEY);
        if (jsonObject != null && jsonObject.has("tags")) {
            String tagStr = jsonObject.optString("tags");
            if (!TextUtils.isEmpty(tagStr)) {
                // Splits on runs of newlines that may be preceded by carriage returns, so
                // "a\r\nb\n\nc" gives [a, b, c].
                mTags = tagStr.split("\r*\n+");
            }
        }

        // 小说 tags
        if (null == jsonObject) {
            // "item" is read only when "book" is missing or is not an object.
            jsonObject = jsonBook.optJSONObject(FICTION_KEY);
            if (jsonObject != null && jsonObject.has("tags")) {
                String fictionTagStr = jsonObject.optString("tags");
                if (fictionTagStr.length() > 0) {
                    // Removing quotes and brackets turns ["x","y"] into x,y, which splits to [x,
                    // y]; "[]" becomes empty and leaves mTags unchanged.
                    fictionTagStr = fictionTagStr.replace("\"", "");
                    fictionTagStr = fictionTagStr.replace("[", "");
                    fictionTagStr = fictionTagStr.replace("]", "");
                    if (!TextUtils.isEmpty(fictionTagStr))
                        mTags = fictionTagStr.split(",");
                }
            }
        }
        // With neither wrapper present, the inherited fields keep their previous values.
        if (null != jsonObject) {
            super.parseJSONObject(jsonObject);
        }

        // A missing or non-array "related" leaves mRelatedInfo as it was, and non-object elements
        // are skipped.
        if (jsonBook.optJSONArray("related") != null) {
            JSONArray relatedBooksArray = jsonBook.optJSONArray("related");
            List<BookBaseInfo> relatedInfo = new LinkedList<BookBaseInfo>();
            for (int i = 0; i < relatedBooksArray.length(); i++) {
                JSONObject jsonObject2 = relatedBooksArray.optJSONObject(i);
                if (null != jsonObject2) {
                    BookBaseInfo bookBaseInfo = new BookBaseInfo();
                    bookBaseInfo.parseJSONObject(jsonObject2);
                    relatedInfo.add(bookBaseInfo);
                }
            }
            BookBaseInfo[] bookList = relatedInfo.toArray(new BookBaseInfo[0]);
            mRelatedInfo = bookList;
        }
    }

    public String[] mTags;
    public BookBaseInfo[] mRelatedInfo;
}
