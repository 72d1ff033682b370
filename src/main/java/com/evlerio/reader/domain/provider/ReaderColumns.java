/*
 * Collects the string constants that name the reader's tables and their columns: books,
 * annotations, book tags, the book-to-tag map, book categories and ideas. Column names are grouped
 * under the table constant they follow. Because the class implements BaseColumns, it also carries
 * the standard _ID and _COUNT column names alongside its own.
 */
package com.evlerio.reader.domain.provider;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns makes _ID and _COUNT available through this class without declaring
 * them here.
 */
public class ReaderColumns implements BaseColumns {
    /**
     * Columns from here down to ORDER_UUID belong with the books table.
     */
    public static final String TABLE_BOOKS = "books";
    public static final String BOOK_DETAIL = "book_detail";
    public static final String BOOK_UUID = "book_uuid";
    public static final String BOOK_TYPE = "book_type";
    public static final String BOOK_NAME = "book_name";
    public static final String AUTHOR = "author";
    public static final String ONLINE_COVER_URI = "online_cover_uri";
    public static final String BOOK_FORMAT = "book_format";
    public static final String BOOK_URI = "book_uri";
    public static final String FILE_SIZE = "file_size";
    public static final String LAST_READING_POSITION = "last_reading_position";
    public static final String LAST_READING_DATE = "last_reading_date";
    public static final String CONTENT_ENCODING = "content_encoding";
    public static final String ADDED_DATE = "added_date";
    public static final String ADDED_FROM = "added_from";
    public static final String BOOK_REVISION = "book_revision";
    public static final String CLOUD = "cloud";
    public static final String DRM = "drm";
    public static final String READING_STATISTICS = "reading_statistics";
    public static final String ORDER_UUID = "order_uuid";

    /**
     * Annotation rows refer to their book through the BOOK_ID column declared below.
     */
    public static final String TABLE_ANNOTATIONS = "annotations";
    public static final String BOOK_ID = "book_id";
    public static final String ANNOTATION_SAMPLE = "annotation_sample";
    public static final String ANNOTATION_RANGE = "annotation_range";
    public static final String ANNOTATION_BODY = "annotation_body";
    public static final String ANNOTATION_UUID = "annotation_uuid";
    /**
     * The stored column name is "modified_date", with no annotation prefix, even though the
     * constant has one.
     */
    public static final String ANNOTATION_MODIFIED_DATE = "modified_date";
    public static final String ANNOTATION_TYPE = "annotation_type";

    public static final String TABLE_BOOK_TAGS = "book_tags";
    public static final String TAG_ID = "tag_id";
    public static final String TAG_NAME = "tag_name";
    public static final String TAG_TYPE = "tag_type";

    /**
     * No columns are declared directly under this table name.
     */
    public static final String TABLE_BOOK_TAG_MAP = "book_tag_map";

    public static final String TABLE_BOOK_CATEGORIES = "book_categories";
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_TYPE = "category_type";
    public static final String CATEGORY_ITEMS = "category_items";

    /**
     * No columns are declared directly under this table name.
     */
    public static final String TABLE_IDEAS = "ideas";

}
