package com.evlerio.reader.domain.provider;

import java.util.Locale;

/**
 * The schema of the shelf database. The "books" table holds one row per book, its columns in the
 * order of {@link BooksTable.Column} (a full-row cursor is read by the columns' ordinals);
 * {@link BooksTable.CommonColumn} lists, in projection order, the columns every kind of book is
 * created from.
 */
public class BookshelfHelper {
    public static final String DATABASE_NAME = "bookshelf.db";

    public static class BooksTable {
        public static final String NAME = "books";

        public enum Column {
            _ID,
            BOOK_UUID,
            BOOK_TYPE,
            PACKAGE_TYPE,
            LIMIT_TYPE,
            BOOK_NAME,
            BOOK_STATE,
            BOOK_REVISION,
            LAST_REVISION,
            ONLINE_COVER_URI,
            LAST_READING_POSITION,
            BOOK_URI,
            BOOK_CONTENT,
            MICLOUD,
            DRM,
            SERIAL_UPDATES,
            SERIAL_DISCOUNT_INFO,
            BOOK_FORMAT,
            BOOK_DETAIL,
            AUTHOR,
            FILE_SIZE,
            LAST_READING_DATE,
            CONTENT_ENCODING,
            ADDED_DATE,
            ADDED_FROM,
            CLOUD,
            READING_STATISTICS,
            TRANSFER_PROGRESS,
            BOOK_PRICE,
            TASK_PRIORITY,
            FINISH_READING_DATE,
            DOWNLOAD_INFO,
            SERIAL_DETAIL,
            SERIAL_CHAPTERS,
            SERIAL_PRICES,
            SERIAL_SHA1S,
            SERIAL_CHAPTER_UPDATE_TIME,
            SERIAL_DURATION,
            SERIAL_OUTER_ID;

            /**
             * The column's name in the table.
             */
            @Override
            public String toString() {
                return name().toLowerCase(Locale.US);
            }
        }

        /**
         * The columns a book of any kind is made from, in the order they are selected.
         */
        public enum CommonColumn {
            _ID,
            BOOK_TYPE,
            PACKAGE_TYPE,
            LIMIT_TYPE,
            BOOK_UUID,
            BOOK_NAME,
            BOOK_STATE,
            BOOK_REVISION,
            LAST_REVISION,
            ONLINE_COVER_URI,
            LAST_READING_POSITION,
            BOOK_URI,
            BOOK_CONTENT,
            MICLOUD,
            DRM,
            SERIAL_UPDATES,
            SERIAL_DISCOUNT_INFO;

            @Override
            public String toString() {
                return name().toLowerCase(Locale.US);
            }
        }
    }
}
