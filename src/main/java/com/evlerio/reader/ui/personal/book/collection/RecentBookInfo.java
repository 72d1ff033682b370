/*
 * Builds one recent-book entry from a JSON object with opt getters, so missing keys give defaults
 * instead of throwing.
 */
package com.evlerio.reader.ui.personal.book.collection;

import android.text.TextUtils;

import com.evlerio.reader.services.ShelfBookId;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentBookInfo {
    public ShelfBookId bookId;
    public String title;
    public String author = "";
    public String onlineCoverUri;

    public long lastReadTime = 0;
    public long readTime = 0;
    public String detail;
    public int isDkStoreBook;

    public RecentBookInfo(JSONObject bookJo) {
        // Both parts of the shelf id come from source_id. When it is empty, bookId stays null, and
        // the HTTP service drops such entries.
        String originId = bookJo.optString("source_id");
        if (!TextUtils.isEmpty(originId)) {
            ShelfBookId id = new ShelfBookId(originId, originId);
            this.bookId = id;
        }

        this.title = bookJo.optString("title");

        // "role" is an array of arrays, and each inner array's second element is a name. Names are
        // joined with two spaces, and inner arrays shorter than two are skipped. Example:
        // [["a","Li"],["b","Wu"]] gives "Li  Wu".
        JSONArray authors = bookJo.optJSONArray("role");
        if (authors != null) {
            for (int i = 0; i < authors.length(); i++) {
                JSONArray author = authors.optJSONArray(i);
                if (author.length() >= 2) {
                    String singleAuthor = author.optString(1);
                    this.author += (TextUtils.isEmpty(this.author) ? "" : "  ") + singleAuthor;
                }
            }
        }

        this.readTime = bookJo.optLong("read_time");
        this.onlineCoverUri = bookJo.optString("cover");
        int source = bookJo.optInt("source");
        // A source of 0 or 1 counts as a store book. A missing "source" reads as 0, so it counts
        // too.
        if (source == 0 || source == 1) {
            this.isDkStoreBook = 1;
        } else {
            this.isDkStoreBook = 0;
        }

        this.detail = bookJo.optString("detail_data");
    }
}
