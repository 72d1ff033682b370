/*
 * Immutable record of one reading-history entry, made either from a bookshelf Book or from a
 * database cursor row through the two static factories. A Book has no chapter data here, so that
 * path sets chapter index 0 and an empty description. The cursor path reads each column by name
 * and rebuilds the reading position from the stored position text and the stored format name.
 */
package com.evlerio.reader.ui.bookshelf;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.evlerio.core.database.SqliteUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.ReadingPosition;

public class ReadHistory {

    public final String mBookId;
    public final String mBookName;
    public final String mAuthor;
    public final String mOnlineCoverUri;
    public final String mLocalCoverUri;
    public final long mChapterIndex;
    public final String mChapterDes;
    public final long mLastReadingDate;
    public final ReadingPosition mLastReadingPosition;
    public final int mBookSourceType;
    public final String mBookPath;
    public final String mBookFormatName;

    /**
     * Stores the format as its enum name, the same text the cursor path later turns back into a
     * BookFormat.
     */
    private ReadHistory(@NonNull Book book) {
        mChapterIndex = 0L;
        mChapterDes = "";
        mBookId = book.getBookUuid();
        mBookName = book.getItemName();
        mAuthor = book.getAuthor();
        mOnlineCoverUri = book.getOnlineCoverUri();
        mLocalCoverUri = book.getLocalCoverUri();
        mLastReadingDate = book.getLastReadingDate();
        mLastReadingPosition = book.getReadingPosition();
        mBookSourceType = book.getBookSourceType();
        mBookPath = book.getBookPath();
        mBookFormatName = book.getBookFormat().name();
    }

    private ReadHistory(@NonNull Cursor cursor) {
        // Columns are looked up by name, so their order in the query does not matter.
        mBookId = SqliteUtils.getString(cursor, cursor.getColumnIndex("book_id"));
        mBookName = SqliteUtils.getString(cursor, cursor.getColumnIndex("book_name"));
        mAuthor = SqliteUtils.getString(cursor, cursor.getColumnIndex("author"));
        mOnlineCoverUri = SqliteUtils.getString(cursor, cursor.getColumnIndex("online_cover_uri"));
        mLocalCoverUri = SqliteUtils.getString(cursor, cursor.getColumnIndex("local_cover_uri"));
        mChapterIndex = SqliteUtils.getLong(cursor, cursor.getColumnIndex("chapter_index"));
        mChapterDes = SqliteUtils.getString(cursor, cursor.getColumnIndex("chapter_des"));
        mLastReadingDate = SqliteUtils.getLong(cursor, cursor.getColumnIndex("last_reading_date"));
        mBookSourceType = SqliteUtils.getInt(cursor, cursor.getColumnIndex("book_source_type"));
        mBookPath = SqliteUtils.getString(cursor, cursor.getColumnIndex("book_path"));
        mBookFormatName = SqliteUtils.getString(cursor, cursor.getColumnIndex("book_format"));
        String position = SqliteUtils.getString(cursor, cursor.getColumnIndex("last_reading_position"));
        // The stored position is parsed with the stored format, falling back to EPUB when it is
        // missing or unknown.
        mLastReadingPosition = new ReadingPosition(parseBookFormat(mBookFormatName), position);
    }

    /**
     * Turns a stored format name back into the enum. A null name, or one that matches no constant
     * (valueOf throws IllegalArgumentException, e.g. for "XYZ"), yields EPUB, so a bad row still
     * gives a reading position instead of failing.
     */
    private static BookFormat parseBookFormat(String name) {
        if (name == null) {
            return BookFormat.EPUB;
        }
        try {
            return BookFormat.valueOf(name);
        } catch (IllegalArgumentException e) {
            return BookFormat.EPUB;
        }
    }

    /**
     * Entry for a book taken straight from the shelf, with no chapter information.
     */
    public static ReadHistory fromBook(@NonNull Book book) {
        return new ReadHistory(book);
    }

    /**
     * Entry for the row the cursor is currently on; the caller positions the cursor first.
     */
    public static ReadHistory fromCursor(@NonNull Cursor cursor) {
        return new ReadHistory(cursor);
    }
}
