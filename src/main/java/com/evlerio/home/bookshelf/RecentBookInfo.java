/*
 * Parses one recent-reading record from JSON and turns it into a ShelfBookItem through its
 * builder. Every parsed record is marked isDkStoreBook = 1.
 */
package com.evlerio.home.bookshelf;

import android.text.TextUtils;

import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentBookInfo {
    public int isDkStoreBook;

    public ShelfBookId bookId;
    public String title;
    public String author = "";
    public long lastReadTime = 0;
    public String onlineCoverUri;

    public String detail;

    public RecentBookInfo(JSONObject item) {
        String key = item.optString("source_id");
        // bookId stays null when source_id is missing or empty, and the same key is used for both
        // ShelfBookId arguments.
        if(!TextUtils.isEmpty(key))
            bookId = new ShelfBookId(key, key);
        title = item.optString("title");
        JSONArray roleList = item.optJSONArray("role");
        // Each role entry is an array whose second element is appended, separated by two spaces,
        // so [["a","X"],["b","Y"]] gives "X  Y"; entries shorter than two are skipped.
        for (int i = 0; roleList != null && i < roleList.length(); i++) {
            JSONArray roleObject = roleList.optJSONArray(i);
            if (roleObject != null && roleObject.length() >= 2) {
                String role = roleObject.optString(1);
                author += (TextUtils.isEmpty(author) ? "" : "  ") + role;
            }
        }
        // Missing fields fall back to the opt defaults: 0 for read_time and an empty string for
        // the text fields.
        lastReadTime = item.optLong("read_time");
        onlineCoverUri = item.optString("cover");

        detail = item.optString("detail_data");

        isDkStoreBook = 1;
    }

    /**
     * Copies the parsed fields into the builder; detail is not carried over, and a null bookId is
     * passed through as is.
     */
    public ShelfBookItem convertToShelfBookItem() {
        String title = this.title;
        ShelfBookId bookId = this.bookId;
        String author = this.author;
        String onlineCoverUri = this.onlineCoverUri;
        long lastReadTime = this.lastReadTime;
        int isDkStoreBook = this.isDkStoreBook;

        ShelfBookItem.Builder builder = new ShelfBookItem.Builder();
        return builder.title(title).bookId(bookId).author(author)
                .onlineCoverUri(onlineCoverUri)
                .lastReadTime(lastReadTime)
                .isDkStoreBook(isDkStoreBook)
                .build();
    }
}
