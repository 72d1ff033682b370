/*
 * Reading notes one user made in one book, built from a server JSON object. The book fields come
 * straight from JSON keys, and the notes come from an XML document in the "note" field. Only
 * ReadingData entries of type COMMENT become DkCloudComment objects in mBookNotes. The getters
 * derive a display title, an upper-case format and a creator from the stored fields.
 */
package com.evlerio.reader.domain.social.user;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.common.xml.XmlHelper;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudComment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressLint({"DefaultLocale"})
public class UserBookReadingNotes {
    public String mBookId;
    public String mBookCover;
    public String mBookName;
    public String mBookAuthor;
    public String mBookEditor;
    public long mLastUpdateTimeInSeconds;
    public boolean mBookIsSerial;
    public List<DkCloudComment> mBookNotes;

    public UserBookReadingNotes(String bookId) {
        // The list is created in both constructors, so mBookNotes is never null, even when no
        // notes parse.
        this.mBookNotes = new ArrayList<>();
        this.mBookId = bookId;
    }

    public UserBookReadingNotes(JSONObject json) {
        this.mBookNotes = new ArrayList<>();
        this.mBookId = json.optString("book_id");
        // Only the value 1 means serial. A missing key or any other number, such as 2, gives
        // false.
        this.mBookIsSerial = json.optInt("is_serial") == 1;
        this.mBookName = json.optString("book_name");
        this.mBookAuthor = json.optString("author");
        this.mBookEditor = json.optString("editor");
        this.mBookCover = json.optString("link_cover");
        this.mLastUpdateTimeInSeconds = json.optLong("last_update_time");
        // If any step fails (empty note text, unparsable XML, or a missing BookInfo or ReadingData
        // tag), parsing stops and mBookNotes stays empty.
        String xml = json.optString("note");
        if (!TextUtils.isEmpty(xml)) {
            Document doc = XmlHelper.documentOf(xml);
            if (doc != null) {
                Element bookInfo = XmlHelper.getTag(doc, "BookInfo");
                if (bookInfo != null) {
                    // The book revision and kernel version are read once and passed to every
                    // comment built below.
                    String r_ver = XmlHelper.getTagString(bookInfo, "BookRevision");
                    String k_ver = XmlHelper.getTagString(bookInfo, "KernelVersion");
                    Element readingData = XmlHelper.getTag(bookInfo, "ReadingData");
                    if (readingData != null) {
                        Node ri = readingData.getFirstChild();

                        // The outer loop runs only once: after the inner loop has walked every
                        // sibling, the return leaves the constructor.
                        while (true) {
                            while (ri != null) {
                                String riType = XmlHelper.getTagString(ri, "Type");
                                // Only nodes whose Type is exactly "COMMENT" (case-sensitive)
                                // become notes; any other type is skipped.
                                if (!TextUtils.isEmpty(riType) && riType.equals("COMMENT")) {
                                    try {
                                        // A comment that throws while being built is dropped, and
                                        // the walk continues with the next sibling, so one bad
                                        // entry does not lose the others.
                                        DkCloudComment ri_comment = new DkCloudComment(r_ver, k_ver, ri, 0L);
                                        this.mBookNotes.add(ri_comment);
                                    } catch (Exception e) {
                                    }
                                }

                                ri = ri.getNextSibling();
                            }

                            return;
                        }
                    }
                }
            }
        }

    }

    public boolean isEvleRioBook() {
        return Book.isDkStoreBook(this.mBookId);
    }

    public String getBookTitle() {
        return PublicFunc.getFileNameWithoutExt(this.mBookName);
    }

    @SuppressLint({"DefaultLocale"})
    public String getBookFormat() {
        String fileExt = PublicFunc.getFileExt(this.mBookName);
        // toUpperCase uses the default locale, which is why DefaultLocale lint is suppressed.
        return fileExt.toUpperCase();
    }

    public String getBookCreator() {
        // The editor is used when the author is null or empty.
        return !TextUtils.isEmpty(this.mBookAuthor) ? this.mBookAuthor : this.mBookEditor;
    }

    public static UserBookReadingNotes createFromJSON(JSONObject json) {
        return new UserBookReadingNotes(json);
    }

    public static class UserBookReadingNoteItem {
        /**
         * Plain holder for one note: its highlight color, quoted book text, note text and action
         * time in seconds.
         */
        public int mHighlightColor;
        public String mBookSample;
        public String mNoteText;
        public long mActTimeInSeconds;
    }
}
