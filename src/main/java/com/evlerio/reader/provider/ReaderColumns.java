/*
 * Constants naming the tables, columns, content URIs and MIME types of the reader's content
 * provider, for code that queries or writes it. Columns are grouped by table: books, bookmarks,
 * downloads, statistics and tags. Several constants in different groups hold the same string, such
 * as URL and DOWNLOAD_PATH both holding book_url; each one names that column in its own table, so
 * changing one leaves the other untouched.
 */
package com.evlerio.reader.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 阅读器内容提供者的表名与字段
 */
public final class ReaderColumns implements BaseColumns {
    /**
     * 表名
     */
    public static final String TABLE_BOOK = "bookinfo";
    /**
     * The book, bookmark and download table names also form the last path segment of their content
     * URIs below.
     */
    public static final String TABLE_BOOKMARK = "bookmarks";
    public static final String TABLE_DOWNLOAD = "download";
    public static final String TABLE_STATISTICS = "statistics";

    public static final String TABLE_BOOKINFO_BOOKTAG = "bookinfo_booktag";
    public static final String TABLE_BOOKTAG = "booktag";
    
    
    /**
     * Provider authority used in every content URI built in this class.
     */
    public static final String AUTHORITY = "com.evlerio.reader";

    /**
     * MIME type for a set of rows, following Android's vnd.android.cursor.dir convention.
     * CONTENT_ITEM_TYPE is the single-row form.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.evlerio.reader";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.evlerio.reader";

    public static final Uri CONTENT_URI_BOOK = Uri.parse("content://" + AUTHORITY
            + "/" + TABLE_BOOK);

    /**
     * _ID is inherited from BaseColumns. SQLite matches column names regardless of case, so this
     * sorts by _id with the highest first.
     */
    public static final String DEFAULT_SORT_ORDER = "_ID DESC";

    /**
     * @category 书籍的字段表
     */
    public static final String BOOKNAME = "book_name";

    public static final String AUTHOR = "author";

    public static final String PUBLISHER = "publisher";

    public static final String URL = "book_url";

    public static final String COVER = "cover_url";

    public static final String CATEGORY = "category";

    public static final String ABSTRACT = "abstract";

    public static final String SIZE = "size";

    public static final String CREATE_TIME = "create_time";

    public static final String SAMPLE = "sample";

    public static final String MARK_TIME = "mark_time";

    public static final String BOOKTYPE = "book_type";

    /**电子书加密类型*/
    public static final String RESOURCE_TYPE = "resource_type";

    public static final String CURRENT_CHAPTER = "current_chapter";

    public static final String LAST_READ_TIME = "last_read_time";
    
    public static final String IMPORT_SOURCE_ID = "import_source_id";
    
    public static final String DEFAULT_COVER_ID = "default_cover_id";
    
    public static final String DEFAULT_READING_MODE = "default_reading_mode";

    /**
     * 最新一章
     */
    public static final String LATEST_CHAPTER = "latest_chapter";

    public static final String READ_TOTAL_TIME = "read_total_time";

    /**
     * @category 书签的字段表
     */
    public static final String BOOK_ID = "book_id"; /** 书的ID */

    public static final String OFFSET1 = "offset1";

    public static final String OFFSET2 = "offset2";

    public static final String OFFSET3 = "offset3";

    public static final String READINGPROGRESS_INDEX1 = "readingprogress_index1";

    public static final String READINGPROGRESS_INDEX2 = "readingprogress_index2";

    public static final String READINGPROGRESS_INDEX3 = "readingprogress_index3";

    public static final String PUBLISHTIME = "publish_time";

    /**
     * @category 下载表的字段
     */

    public static final String DOWNLOAD_URL = "down_url";

    /**
     * Download columns reuse strings from the groups above (abstract, book_type, author,
     * publisher, book_name, publish_time, size, resource_type). The cover columns differ, though:
     * book_cover_url and book_cover_path, not cover_url.
     */
    public static final String DOWNLOAD_ABSTRACT = "abstract";

    public static final String DOWNLOAD_BOOK_TYPE = "book_type";

    public static final String DOWNLOAD_AUTHOR = "author";

    public static final String DOWNLOAD_PUBLISHER = "publisher";
    
    public static final String DOWNLOAD_COVER_URL = "book_cover_url";
    
    public static final String DOWNLOAD_COVER_PATH = "book_cover_path";
    
    public static final String DOWNLOAD_BOOK_NAME = "book_name";

    public static final String DOWNLOAD_PUBLISHTIME = "publish_time";

    /**
     * Holds book_url, the same string as URL in the book group, but for the download table.
     */
    public static final String DOWNLOAD_PATH = "book_url";

    public static final String DOWNLOAD_SIZE = "size";
    
    public static final String DOWNLOAD_RESOURCE_TYPE = "resource_type";

    public final static Uri CONTENT_URI_BOOKMARK = Uri.parse("content://" + AUTHORITY
            + "/" + TABLE_BOOKMARK);

    public final static Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://" + AUTHORITY
            + "/" + TABLE_DOWNLOAD);

    /**
     * @category 统计表
     */
    public static final String STATISTICS_BOOK_ID = "book_id"; /** 书的ID */

    public static final String STATISTICS_OPEN_TIME = "open_time";

    public static final String STATISTICS_CLOSE_TIME = "close_time";
    
     /**
     * the book tag table column
     */
    public static final String TAG_COUNTS = "tag_count";
    
    public static final String BOOKTAG_TAG_NAME = "tag_name";
    /**
     * Same string as the book group's CREATE_TIME, but names the column in the booktag table.
     */
    public static final String BOOKTAG_CREATE_TIME = "create_time";
    public static final String BOOKTAG_BOOK_COUNT = "book_count";
    
    
    /**
     * The two columns of bookinfo_booktag; each row pairs a book_id with a tag_id.
     */
    public static final String BOOKINFO_BOOKTAG_BOOKID="book_id";
    public static final String BOOKINFO_BOOKTAG_TAGID="tag_id";
}
