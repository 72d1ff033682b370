/*
 * Per-book summary of a user's reading notes, built from JSON: book identity, cover, author,
 * editor, note count and last update time. createFromJSONArray turns a server array into a list of
 * these, and the getters derive title, upper-case format and creator from the stored fields in the
 * same way as UserBookReadingNotes.
 */
package com.evlerio.reader.domain.social.user;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.domain.bookshelf.Book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"DefaultLocale"})
public class UserReadingNotesBookSummary {
    public String mBookId;
    public String mBookCover;
    public String mBookName;
    public String mBookAuthor;
    public String mBookEditor;
    public int mNoteCount;
    public long mLastUpdateTimeInSeconds;
    public boolean mBookIsSerial;

    public UserReadingNotesBookSummary(JSONObject json) {
        this.mBookId = json.optString("book_id");
        // Serial only when is_serial is exactly 1; a missing key gives 0 and so false.
        this.mBookIsSerial = json.optInt("is_serial") == 1;
        this.mBookName = json.optString("book_name");
        this.mBookAuthor = json.optString("author");
        this.mBookEditor = json.optString("editor");
        this.mBookCover = json.optString("link_cover");
        // A missing "count" gives 0.
        this.mNoteCount = json.optInt("count");
        this.mLastUpdateTimeInSeconds = json.optLong("last_update_time");
    }

    public boolean isEvleRioBook() {
        return Book.isDkStoreBook(this.mBookId);
    }

    public String getBookTitle() {
        return PublicFunc.getFileNameWithoutExt(this.mBookName);
    }

    public String getBookFormat() {
        String fileExt = PublicFunc.getFileExt(this.mBookName);
        // Upper-casing uses the default locale, covered by the class-level DefaultLocale
        // suppression.
        return fileExt.toUpperCase();
    }

    public String getBookCreator() {
        // Falls back to the editor when the author is null or empty.
        return !TextUtils.isEmpty(this.mBookAuthor) ? this.mBookAuthor : this.mBookEditor;
    }

    public static List<UserReadingNotesBookSummary> createFromJSONArray(JSONArray jsonArray) {
        // A null array gives an empty list rather than null, so callers can iterate the result
        // without a null check.
        if (jsonArray == null) {
            return new ArrayList<>();
        } else {
            ArrayList<UserReadingNotesBookSummary> list = new ArrayList<>(jsonArray.length());

            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    // An element that is not a JSON object makes getJSONObject throw and is
                    // skipped. For example, [obj, "x", obj] yields two summaries, so the list can
                    // be shorter than the array.
                    JSONObject uo = jsonArray.getJSONObject(i);
                    UserReadingNotesBookSummary ns = new UserReadingNotesBookSummary(uo);
                    list.add(ns);
                } catch (JSONException e) {
                }
            }

            return list;
        }
    }
}
