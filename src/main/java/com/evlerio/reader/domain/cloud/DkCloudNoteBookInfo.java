package com.evlerio.reader.domain.cloud;

import android.text.TextUtils;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.store.DkAnnotationBookInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A book the user has notes in, as the notes list shows it: the book's facts, how many notes
 * (comments) and ideas it holds, and when they last changed.
 */
public class DkCloudNoteBookInfo {
    private String mBookUuid = "";
    private String mTitle = "";
    private String mBookAuthor = "";
    private String mBookEditor = "";
    private String mBookCoverUrl = "";
    private String mBookFormat = "";
    private int mNoteCount = 0;
    private int mIdeaCount = 0;
    private long mLastDate = 0;
    private boolean mIsEvlerioBookNote = false;

    public DkCloudNoteBookInfo() {
    }

    public DkCloudNoteBookInfo(DkAnnotationBookInfo info, boolean isEvlerioBook) {
        mBookUuid = info.mBookUuid;
        mTitle = info.mTitle;
        mBookAuthor = info.mAuthors;
        mBookCoverUrl = info.mCoverUri;
        mNoteCount = info.mAnnotationCount;
        mIdeaCount = info.mIdeaCount;
        mLastDate = info.mLastModifyTime * 1000L;
        mIsEvlerioBookNote = isEvlerioBook;
        mBookFormat = isEvlerioBook ? Book.getBookFormatFromUuid(mBookUuid).name() : guessFormat(mTitle);
    }

    private static String guessFormat(String title) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        int dot = title.lastIndexOf('.');
        return dot < 0 ? "" : title.substring(dot + 1).toUpperCase();
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title == null ? "" : title;
    }

    /**
     * The book's name as the notes list shows it.
     */
    public String getBookName() {
        return mTitle;
    }

    public String getBookAuthor() {
        return mBookAuthor;
    }

    public void setBookAuthor(String author) {
        mBookAuthor = author == null ? "" : author;
    }

    public String getBookEditor() {
        return mBookEditor;
    }

    public void setBookEditor(String editor) {
        mBookEditor = editor == null ? "" : editor;
    }

    public String getBookCoverUrl() {
        return mBookCoverUrl;
    }

    public void setBookCoverUrl(String url) {
        mBookCoverUrl = url == null ? "" : url;
    }

    /**
     * The format's name (EPUB, TXT...), empty when unknown.
     */
    public String getBookFormat() {
        return mBookFormat;
    }

    public int getNoteCount() {
        return mNoteCount;
    }

    public void setNoteCount(int count) {
        mNoteCount = count;
    }

    public int getIdeaCount() {
        return mIdeaCount;
    }

    public void setIdeaCount(int count) {
        mIdeaCount = count;
    }

    /**
     * Notes and ideas together.
     */
    public int getAnnotationCount() {
        return mNoteCount + mIdeaCount;
    }

    public Date getLastDate() {
        return new Date(mLastDate);
    }

    public void setLastDate(Date date) {
        mLastDate = date == null ? 0 : date.getTime();
    }

    public boolean isEvlerioBookNote() {
        return mIsEvlerioBookNote;
    }

    public JSONObject convertToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("note_book_uuid", mBookUuid);
            json.put("title", mTitle);
            json.put("author", mBookAuthor);
            json.put("editor", mBookEditor);
            json.put("cover", mBookCoverUrl);
            json.put("format", mBookFormat);
            json.put("note_count", mNoteCount);
            json.put("idea_count", mIdeaCount);
            json.put("last_date", mLastDate);
            json.put("evlerio_book", mIsEvlerioBookNote);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static boolean canCreateFromJson(JSONObject json) {
        return json != null && json.has("note_book_uuid");
    }

    public static DkCloudNoteBookInfo createFromJson(JSONObject json) {
        DkCloudNoteBookInfo info = new DkCloudNoteBookInfo();
        info.mBookUuid = json.optString("note_book_uuid", "");
        info.mTitle = json.optString("title", "");
        info.mBookAuthor = json.optString("author", "");
        info.mBookEditor = json.optString("editor", "");
        info.mBookCoverUrl = json.optString("cover", "");
        info.mBookFormat = json.optString("format", "");
        info.mNoteCount = json.optInt("note_count", 0);
        info.mIdeaCount = json.optInt("idea_count", 0);
        info.mLastDate = json.optLong("last_date", 0);
        info.mIsEvlerioBookNote = json.optBoolean("evlerio_book", false);
        return info;
    }
}
