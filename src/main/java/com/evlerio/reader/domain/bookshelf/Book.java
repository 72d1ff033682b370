/*
 * Models one shelf entry for a book, backed by a row of the "books" table. The cursor constructor
 * reads the common columns at once and keeps the file URI, content kind, reading position and
 * cloud-item JSON as raw text that is parsed on first use; initFromDatabase fills the remaining
 * columns. Setters record what changed with markChanged bits, and updateDatabase writes only the
 * column groups whose bits are set. Downloads are driven by bit flags in a BookDownloadInfo, which
 * scheduleDownload and doSyncDownloadTask turn into a DownloadCenterTask on the main thread.
 * Reading progress and annotations are synced with DkCloudStorage, guarded by a local annotation
 * change id, and EPUB annotations are re-anchored by a queued fuzzy calibration that runs on a
 * background task.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.core.database.SqliteUtils;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.epublib.DKEBookInfo;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.kernel.mobilib.DkmBook;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.DelayDeserializedObject;
import com.evlerio.reader.common.download.DownloadFailCode;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudBookmark;
import com.evlerio.reader.domain.cloud.DkCloudComment;
import com.evlerio.reader.domain.cloud.DkCloudIdea;
import com.evlerio.reader.domain.cloud.DkCloudReadingInfo;
import com.evlerio.reader.domain.cloud.DkCloudReadingProgress;
import com.evlerio.reader.domain.cloud.DkCloudRefPos;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkUserReadingNotesManager;
import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.DocumentSelection;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.epub.EpubEngine;
import com.evlerio.reader.domain.document.epub.EpubEngineHelper;
import com.evlerio.reader.domain.document.epub.EpubOpenParams;
import com.evlerio.reader.domain.document.epub.EpubOpenResult;
import com.evlerio.reader.domain.document.epub.EpubTextAnchor;
import com.evlerio.reader.domain.document.mobi.MobiEngine;
import com.evlerio.reader.domain.document.mobi.MobiOpenParams;
import com.evlerio.reader.domain.document.pdf.PdfCharAnchor;
import com.evlerio.reader.domain.document.pdf.PdfDocument;
import com.evlerio.reader.domain.document.sbk.SbkCharAnchor;
import com.evlerio.reader.domain.document.sbk.SbkDocument;
import com.evlerio.reader.domain.document.txt.TxtCharAnchor;
import com.evlerio.reader.domain.document.txt.TxtDocument;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterRequest;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;
import com.evlerio.reader.domain.provider.BookshelfHelper;
import com.evlerio.reader.domain.store.DkCloudIdeaInfo;
import com.evlerio.reader.domain.store.DkFictionDiscountInfo;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.ui.general.FileTransferPrompter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Almost every accessor wraps its work in lockBookshelfItem/unlockBookshelfItem inside
 * try/finally. Locked methods call other locked methods (download calls getBookUri and
 * scheduleDownload, for example), so the same item lock is taken again while held, and any change
 * to that lock must keep it re-entrant.
 */
public abstract class Book extends BookshelfItem {
    /**
     * Default value of mAddedFrom for books added from the device; isNewbieBook and
     * isFreeNewbieBook compare mAddedFrom against the other source strings "newbie" and
     * "free_newbie".
     */
    public static final String ADDED_FROM_LOCAL = "本地";
    /**
     * Result codes split into bands: -1 means no pull, 0 and 1 are successes, 1000 and up
     * (PULLING_ERROR_BEGIN, equal to PULLING_ERROR_UNKNOWN) are the named errors, and 2000
     * (PULLING_ERROR_SERVER_PROBLEM_BEGIN) opens a separate band above them.
     */
    public static final int PULLING_NONE = -1;
    public static final int PULLING_OK = 0;
    public static final int PULLING_OK_ALREADY_EXISTED = 1;
    public static final int PULLING_ERROR_UNKNOWN = 1000;
    public static final int PULLING_ERROR_LOGIN_INVALID = 1001;
    public static final int PULLING_ERROR_NOAUTH = 1002;
    public static final int PULLING_ERROR_NOLINK = 1003;
    public static final int PULLING_ERROR_NOWIFI = 1004;
    public static final int PULLING_ERROR_NETWORK_PROBLEM = 1005;
    public static final int PULLING_ERROR_FLASHMEM_PROBLEM = 1006;
    public static final int PULLING_ERROR_BAD_SIZE = 1007;
    public static final int PULLING_ERROR_BAD_MD5 = 1008;
    public static final int PULLING_ERROR_BLOCK_FOR_FREE = 1009;
    public static final int PULLING_ERROR_SERVER_PROBLEM_BEGIN = 2000;
    public static final int PULLING_ERROR_BEGIN = 1000;
    /**
     * Bits passed to markChanged and tested by anyChanged in updateDatabase. Several call sites
     * pass literal sums instead of names: 72 is BOOK_STATE (8) plus DOWNLOAD_INFO (64), and
     * 268435528 adds TRANSFER_PROGRESS (1 << 28 = 268435456) to those two. If a bit moves, those
     * literals must be changed as well.
     */
    public static final int CHANGE_FLAG_BOOK_TYPE = 1 << 2;
    public static final int CHANGE_FLAG_BOOK_STATE = 1 << 3;
    public static final int CHANGE_FLAG_BOOK_PRICE = 1 << 4;
    public static final int CHANGE_FLAG_LIMIT_TYPE = 1 << 5;
    public static final int CHANGE_FLAG_DOWNLOAD_INFO = 1 << 6;
    public static final int CHANGE_FLAG_DRM = 1 << 7;
    public static final int CHANGE_FLAG_BOOK_DISCOUNTINFO = 1 << 9;
    public static final int CHANGE_FLAG_READING_STATUS = 1 << 8;
    public static final int CHANGE_FLAG_MICLOUD = 1 << 10;
    public static final int CHANGE_FLAG_AUDIO_STATUS = 1 << 14;
    public static final int CHANGE_FLAG_TRANSFER_PROGRESS = 1 << 28;
    public static final int CHANGE_FLAG_TASK_PRIORITY = 1 << 29;
    /**
     * isOpening reports true while this counter is above zero; being atomic, it can be read
     * without the item lock.
     */
    protected final AtomicInteger mOpenCount = new AtomicInteger(0);
    /**
     * Fixed at construction; completeBookInfo and fuzzy calibration branch on it, and it is
     * written back to the PACKAGE_TYPE column.
     */
    protected final BookPackageType mPackageType;
    protected String mBookName = "";
    private String mOnlineCoverUri = "";
    private String mLocalCoverUri = "";
    protected BookState mBookState = BookState.NORMAL;
    protected BookType mBookType = BookType.NORMAL;
    protected BookLimitType mLimitType = BookLimitType.NONE;
    /**
     * Raw BOOK_DETAIL JSON kept from initFromDatabase until getBookDetail parses it into
     * mBookDetail; the string is then set to null, so the parsed object is the only source
     * afterwards.
     */
    protected String mBookDetailJson = null;
    protected BookDetail mBookDetail = null;
    /**
     * Each LazyField holds a column's raw text from the cursor and a parsed value built on first
     * access under the item lock. If parsing throws, the raw text is dropped so later calls do not
     * parse it again.
     */
    private final LazyField<File, String> mBookFile = new LazyField<File, String>();
    private final LazyField<BookContent, String> mBookContent = new LazyField<BookContent, String>();
    private final LazyField<MiCloudBookItemInfo, String> mMiCloudInfo = new LazyField<MiCloudBookItemInfo, String>();
    private final LazyField<ReadingPosition, String> mReadingPosition = new LazyField<ReadingPosition, String>();
    protected long mAddedDate = 0;
    protected String mAddedFrom = ADDED_FROM_LOCAL;
    protected String mAuthor = "";
    protected String mContentEncoding = "";
    protected long mFileSize = 0;
    protected long mLastReadingDate = 0;
    protected long mFinishReadingDate = 0;
    protected ReadingStatistics mReadingStatistics = null;
    protected String mBookUuid = "";
    protected String mBookRevision = "";
    protected String mLastRevision = "";
    protected int mTransferProgress = 0;
    protected int mBookPrice = 0;
    /**
     * Holds the "cloud" column (local reading-info version, revision and annotation change id) as
     * unparsed text. initFromDatabase replaces this placeholder, and every accessor calls
     * deserialize() first.
     */
    protected Book.LocalReadingInfoMeta mLocalReadingInfoMeta = new Book.LocalReadingInfoMeta("");
    protected long mTaskPriority = 0L;
    /**
     * Download state as a bit set. As used in this class: bit 1 is added when a DOWNLOADING task
     * succeeds, 2 on failure and on an UPDATING success, 16 by pauseDownload, 32 while waiting for
     * wifi, 64 on completion or when files are cleared, and 128 on abort or when a new download
     * replaces one in flight. 240 is 16|32|64|128.
     */
    protected BookDownloadInfo mDownloadInfo = new BookDownloadInfo();
    /**
     * Download-center task for the current download. It is null until doSyncDownloadTask finds one
     * by target URI or launches one, and it is set back to null when that task is removed.
     */
    protected DownloadCenterTask mDownloadCenterTask = null;
    protected BookAnnotationHelper mAnnotationHelper = null;
    /**
     * Created on first add or remove; the lists are iterated inside MainThread.run by
     * onBookAnnotationChanged and onBookRefresh.
     */
    protected LinkedList<Book.BookAnnotationListener> mAnnotationListeners = null;
    protected LinkedList<Book.BookAnnotationListener> mRefreshListeners = null;
    /**
     * Set by callers before a download; doSyncDownloadTask resets it to false once it launches a
     * new task.
     */
    protected boolean mPrepareForDownload = false;
    /**
     * Queue of pending calibration requests. An operation stays here while it runs and is removed
     * only when it finishes.
     */
    private final ArrayList<Book.AnnotationsCalibrationOperation> mCalibrationOperations = new ArrayList<Book.AnnotationsCalibrationOperation>();
    /**
     * Item ids whose calibration is running; executeQueuedfuzzyCalibration checks it so that at
     * most one calibration per item runs at a time.
     */
    private final Set<Long> mCalibratingBookIds = new HashSet<Long>();
    /**
     * Plain in-memory value with no lock and no column; it is lost when the object is rebuilt from
     * the database.
     */
    private String mOpenTrack = "";

    /**
     * Builds an item that is not yet read from a cursor. Content starts as UNKNOWN so that
     * completeBookInfo detects comic or audio content the first time it runs on an EPUB.
     */
    protected Book(BookshelfContext context, long itemId, BookPackageType packageType, BookType bookType, BookState bookState, boolean temporary, boolean inDatabase) {
        super(context, itemId, temporary, inDatabase);
        this.mPackageType = packageType;
        this.mBookType = bookType;
        this.mBookState = bookState;
        this.mBookContent.setValue(BookContent.UNKNOWN);
    }

    /**
     * The item id goes to the superclass first; every other common column is read here, before the
     * rest are loaded by initFromDatabase.
     */
    protected Book(BookshelfContext context, Cursor cursor) {
        super(context, cursor.getLong(BookshelfHelper.BooksTable.CommonColumn._ID.ordinal()), false, true);
        BookType bookType = parseBookType(cursor.getString(BookshelfHelper.BooksTable.CommonColumn.BOOK_TYPE.ordinal()));
        // getBookFormat is a virtual call made while the object is still being built, so an
        // override must not rely on fields its own subclass sets later.
        BookPackageType packageType = parseBookPackageType(cursor.getString(BookshelfHelper.BooksTable.CommonColumn.PACKAGE_TYPE.ordinal()), this.getBookFormat(), bookType);
        // Receives the raw BOOK_TYPE text as well, because the values "TIMED" and "VIP" in that
        // column become limit types here, while parseBookType maps them to NORMAL.
        BookLimitType limitType = parseBookLimitType(SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.LIMIT_TYPE.ordinal()), cursor.getString(BookshelfHelper.BooksTable.CommonColumn.BOOK_TYPE.ordinal()));
        String bookUuid = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.BOOK_UUID.ordinal());
        String bookName = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.BOOK_NAME.ordinal());
        BookState bookState = parseBookState(cursor.getString(BookshelfHelper.BooksTable.CommonColumn.BOOK_STATE.ordinal()));
        String bookRevision = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.BOOK_REVISION.ordinal());
        String lastRevision = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.LAST_REVISION.ordinal(), "");
        String onlineCoverUri = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.ONLINE_COVER_URI.ordinal(), "");
        // The null defaults leave these lazy fields without raw text, so their getters skip
        // parsing and fall back to their default values.
        String readingPosition = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.LAST_READING_POSITION.ordinal(), null);
        String bookUri = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.BOOK_URI.ordinal(), null);
        String bookContent = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.BOOK_CONTENT.ordinal(), null);
        String miCloudInfo = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.MICLOUD.ordinal(), null);
        this.mPackageType = packageType;
        this.mLimitType = limitType;
        this.mBookType = bookType;
        this.mBookUuid = bookUuid;
        this.mBookName = bookName;
        this.mBookState = bookState;
        this.mBookRevision = bookRevision;
        this.mLastRevision = lastRevision;
        this.mOnlineCoverUri = onlineCoverUri;
        // Only the raw strings are stored; parsing waits until getReadingPosition, getBookFile,
        // getBookContent or getMiCloudBookInfo is first called.
        this.mReadingPosition.setRawData(readingPosition);
        this.mBookFile.setRawData(bookUri);
        this.mBookContent.setRawData(bookContent);
        this.mMiCloudInfo.setRawData(miCloudInfo);
    }

    public boolean isOpening() {
        return this.mOpenCount.get() > 0;
    }

    /**
     * Runs init() under the item lock, so a caller can force the delayed columns to load before
     * using other accessors.
     */
    public final void load() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public void setPrepareForDownload(boolean prepareForDownload) {
        this.mPrepareForDownload = prepareForDownload;
    }

    public boolean isPrepareForDownload() {
        return this.mPrepareForDownload;
    }

    public final File getBookFile() {
        LazyField<File, String> bookFile = this.mBookFile;
        if (bookFile.hasRawData()) {
            try {
                this.getBookshelfContext().lockBookshelfItem(this.getItemId());
                if (bookFile.hasValue()) {
                    return bookFile.getValue();
                }

                try {
                    bookFile.setValue(new File(Uri.parse(bookFile.getRawData()).getPath()));
                    return bookFile.getValue();
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs", e);
                    bookFile.setRawData(null);
                }
            } finally {
                this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
            }
        }

        if (bookFile.hasValue()) {
            return bookFile.getValue();
        } else {
            return null;
        }
    }

    /**
     * Returns an empty string instead of null when no file is known; getBookUuid and fileExists
     * rely on this path.
     */
    public final String getBookPath() {
        File bookFile = this.getBookFile();
        return bookFile != null ? bookFile.getPath() : "";
    }

    /**
     * Rebuilds the URI from the File, so the text that updateDatabase writes is always in
     * Uri.fromFile form, whatever text was stored.
     */
    public final String getBookUri() {
        File bookFile = this.getBookFile();
        return bookFile != null ? Uri.fromFile(bookFile).toString() : "";
    }

    /**
     * Stores the parsed File rather than the text. The new location reaches the BOOK_URI column
     * only when CHANGE_FLAG_COMMON is flushed.
     */
    public final void setBookUri(String uri) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            LazyField<File, String> bookFile = this.mBookFile;
            bookFile.setValue(new File(Uri.parse(uri).getPath()));
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final String getOnlineCoverUri() {
        return this.mOnlineCoverUri;
    }

    public final void setOnlineCoverUri(String onlineCoverUri) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mOnlineCoverUri = onlineCoverUri;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Computed on first call as "<uuid>.cover" in getCoverDir() and then cached without the lock.
     * For example, uuid "abc" gives a file URI ending in "abc.cover". With no uuid it returns ""
     * and tries again on the next call.
     */
    public final String getLocalCoverUri() {
        if (TextUtils.isEmpty(this.mLocalCoverUri)) {
            String bookUuid = this.getBookUuid();
            if (!TextUtils.isEmpty(bookUuid)) {
                this.mLocalCoverUri = Uri.fromFile(new File(this.getCoverDir(), bookUuid + ".cover")).toString();
            } else {
                this.mLocalCoverUri = "";
            }
        }

        return this.mLocalCoverUri;
    }

    public final BookState getBookState() {
        return this.mBookState;
    }

    /**
     * The three comic cases set the flag and fall through to default, which returns it; every
     * other content kind returns false.
     */
    public boolean isComic() {
        BookContent content = this.getBookContent();
        boolean comic = false;
        switch(content) {
            case FRAME_COMIC:
            case PAGE_COMIC:
            case VERTICAL_COMIC:
                comic = true;
            default:
                return comic;
        }
    }

    /**
     * mTransferProgress is a whole percent from 0 to 100, so 45 becomes 0.45.
     */
    public float getTransferPercentage() {
        return (float)this.mTransferProgress / 100.0F;
    }

    /**
     * EPUB_OPF packages and downloads that have not failed report NONE; otherwise the failure code
     * comes from the download-center task, or NONE if no task is attached.
     */
    public final DownloadFailCode getDownloadFailCode() {
        if (this.mPackageType == BookPackageType.EPUB_OPF) {
            return DownloadFailCode.NONE;
        } else if (!this.isDownloadFailed()) {
            return DownloadFailCode.NONE;
        } else {
            try {
                this.getBookshelfContext().lockBookshelfItem(this.getItemId());
                this.init();
                if (this.mDownloadCenterTask != null) {
                    return this.mDownloadCenterTask.getFailCode();
                }
                return DownloadFailCode.NONE;
            } finally {
                this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
            }
        }
    }

    /**
     * TRIAL is reported only while the book has a uuid; with an empty mBookUuid the book reads as
     * NORMAL, but the stored type is left unchanged. This reads the field directly rather than
     * calling getBookUuid, so no uuid is computed from the file here.
     */
    public final BookType getBookType() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            BookType bookType;
            if (BookType.TRIAL == this.mBookType) {
                this.init();
                if (TextUtils.isEmpty(this.mBookUuid)) {
                    return BookType.NORMAL;
                } else {
                    bookType = BookType.TRIAL;
                    return bookType;
                }
            } else {
                bookType = this.mBookType;
                return bookType;
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Marks CHANGE_FLAG_BOOK_TYPE (4) only when the value really changes, so setting the same type
     * again causes no write.
     */
    public final void setBookType(BookType bookType) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (bookType != this.mBookType) {
                this.mBookType = bookType;
                this.markChanged(4);
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * No init() here because the limit type is set in the constructor; the lock still orders this
     * read against setLimitType.
     */
    public final BookLimitType getLimitType() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            BookLimitType limitType = this.mLimitType;
            return limitType;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * 32 is CHANGE_FLAG_LIMIT_TYPE; updateDatabase writes BOOK_TYPE and LIMIT_TYPE together under
     * mask 36.
     */
    public final void setLimitType(BookLimitType limitType) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (limitType != this.mLimitType) {
                this.mLimitType = limitType;
                this.markChanged(32);
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Subclasses override this. The value decides how reading positions are parsed, which package
     * type an empty column defaults to, how cloud positions become anchors, and whether
     * calibration applies.
     */
    public BookFormat getBookFormat() {
        return BookFormat.UNKNOWN;
    }

    /**
     * Same lazy pattern as getBookFile. An empty raw string parses to NORMAL through
     * parseBookContent, while an item with neither raw text nor a value reads UNKNOWN, which
     * completeBookInfo treats as "needs detection".
     */
    public final BookContent getBookContent() {
        LazyField<BookContent, String> bookContent = this.mBookContent;
        BookContent value;
        if (bookContent.hasRawData()) {
            try {
                this.getBookshelfContext().lockBookshelfItem(this.getItemId());
                if (bookContent.hasValue()) {
                    return bookContent.getValue();
                }

                try {
                    bookContent.setValue(parseBookContent(bookContent.getRawData()));
                    return bookContent.getValue();
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs", e);
                    bookContent.setRawData(null);
                }
            } finally {
                this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
            }
        }

        if (bookContent.hasValue()) {
            value = bookContent.getValue();
        } else {
            value = BookContent.UNKNOWN;
        }

        return value;
    }

    /**
     * Compares with the current value first, so repeated calls with the same content do not set
     * CHANGE_FLAG_COMMON.
     */
    public final void setBookContent(BookContent content) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            if (!this.mBookContent.equalsValue(content)) {
                this.mBookContent.setValue(content);
                this.markChanged(CHANGE_FLAG_COMMON);
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final BookPackageType getPackageType() {
        return this.mPackageType;
    }

    /**
     * Parses the stored JSON once, then drops the string. Later calls return the same BookDetail
     * object, which callers such as setLastOpenTime change in place.
     */
    public final BookDetail getBookDetail() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.mBookDetail == null) {
                this.mBookDetail = new BookDetail(this.mBookDetailJson);
                this.mBookDetailJson = null;
            }

            return this.mBookDetail;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Also clears the raw JSON, so a later getBookDetail cannot replace this object with the older
     * text.
     */
    public final void setBookDetail(BookDetail bookDetail) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mBookDetail = bookDetail;
            this.mBookDetailJson = null;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public boolean isNewbieBook() {
        return this.getAddedFrom().equals("newbie") || this.isFreeNewbieBook();
    }

    public boolean isFreeNewbieBook() {
        return this.getAddedFrom().equals("free_newbie");
    }

    /**
     * Fills missing metadata by opening the book file. Packages other than EPUB, EPUB_OPF, MOBI
     * and AZW3 are marked NORMAL content. MOBI and AZW3 read the author only when it is empty.
     * EPUB opens the file only if the title, author or content kind is still needed. The casts of
     * getOpenParams expect the subclass to return the params type for its format.
     */
    public final void completeBookInfo() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.getPackageType() != BookPackageType.EPUB && this.getPackageType() != BookPackageType.EPUB_OPF) {
                if (this.getPackageType() != BookPackageType.MOBI && this.getPackageType() != BookPackageType.AZW3) {
                    this.setBookContent(BookContent.NORMAL);
                } else {
                    if (TextUtils.isEmpty(this.getAuthor())) {
                        DkmBook mobiBook = new DkmBook();

                        try {
                            // A failure here is swallowed, and the author is then taken from
                            // whatever the empty DkmBook holds.
                            MobiEngine.get().readMetainfo(Uri.parse(this.getBookUri()).getPath(), (MobiOpenParams)this.getOpenParams(), mobiBook);
                        } catch (Exception e) {
                        }

                        this.setAuthor(mobiBook.getAuthor());
                    }

                    this.setBookContent(BookContent.NORMAL);
                }
            } else {
                boolean needTitle;
                // Store books keep their shelf title; only other books take the title from the
                // EPUB metadata.
                if (this.isDkStoreBook()) {
                    needTitle = false;
                } else {
                    needTitle = true;
                }

                boolean needAuthor;
                if (TextUtils.isEmpty(this.getAuthor())) {
                    needAuthor = true;
                } else {
                    needAuthor = false;
                }

                boolean needContent;
                if (this.getBookContent() == BookContent.UNKNOWN) {
                    needContent = true;
                } else {
                    needContent = false;
                }

                if (needTitle || needAuthor || needContent) {
                    EpubOpenResult result = EpubEngineHelper.openEpub(this.getBookUri(), (EpubOpenParams)this.getOpenParams());
                    DkeBook dkeBook = result.mDkeBook;
                    if (dkeBook.isValid()) {
                        DKEBookInfo info = new DKEBookInfo();
                        dkeBook.getBookInfo(info);
                        if (needTitle && !TextUtils.isEmpty(info.mTitle)) {
                            this.setItemName(info.mTitle);
                        }

                        if (needAuthor && !TextUtils.isEmpty(info.mAuthor)) {
                            this.setAuthor(info.mAuthor);
                        }

                        if (needContent) {
                            BookContent content;
                            // Order matters: any comic frames make it FRAME_COMIC, even if the
                            // layout type is also 3 or 4; layout 3 is PAGE_COMIC, layout 4 is
                            // VERTICAL_COMIC, then audio text, then NORMAL.
                            if (dkeBook.getComicsFrameCount() > 0L) {
                                content = BookContent.FRAME_COMIC;
                            } else if (dkeBook.getLayoutType() == 3) {
                                content = BookContent.PAGE_COMIC;
                            } else if (dkeBook.getLayoutType() == 4) {
                                content = BookContent.VERTICAL_COMIC;
                            } else if (dkeBook.hasAudioText()) {
                                content = BookContent.AUDIO_TEXT;
                            } else {
                                content = BookContent.NORMAL;
                            }

                            this.setBookContent(content);
                        }
                    }

                    // Closed after every open, including when the book is invalid and nothing was
                    // read.
                    EpubEngineHelper.closeEpub(result);
                }
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Like the other plain getters below, this calls init() under the item lock, so fields set by
     * initFromDatabase are loaded before they are returned.
     */
    public final long getAddedDate() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mAddedDate;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setAddedDate(long addedDate) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mAddedDate = addedDate;
            // Every setter of this kind marks CHANGE_FLAG_COMMON, so updateDatabase rewrites the
            // whole common column group, not just this field.
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final String getAddedFrom() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mAddedFrom;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setAddedFrom(String addedFrom) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mAddedFrom = addedFrom;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final String getAuthor() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mAuthor;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setAuthor(String author) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mAuthor = author;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final String getContentEncoding() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mContentEncoding;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setContentEncoding(String contentEncoding) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mContentEncoding = contentEncoding;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final long getFileSize() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mFileSize;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setFileSize(long fileSize) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mFileSize = fileSize;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Never returns null. Parsed text is used when present. Otherwise an empty ReadingPosition for
     * the current format is created and kept, so callers such as the sync-down handler can change
     * its anchor in place. The second locked block checks again, so two threads cannot each
     * install their own object.
     */
    public final ReadingPosition getReadingPosition() {
        LazyField<ReadingPosition, String> readingPosition = this.mReadingPosition;
        ReadingPosition value;
        if (readingPosition.hasRawData()) {
            try {
                this.getBookshelfContext().lockBookshelfItem(this.getItemId());
                if (readingPosition.hasValue()) {
                    return readingPosition.getValue();
                }

                try {
                    readingPosition.setValue(new ReadingPosition(this.getBookFormat(), readingPosition.getRawData()));
                    return readingPosition.getValue();
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs", e);
                    readingPosition.setRawData(null);
                }
            } finally {
                this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
            }
        }

        if (readingPosition.hasValue()) {
            return readingPosition.getValue();
        } else {
            try {
                this.getBookshelfContext().lockBookshelfItem(this.getItemId());
                if (!readingPosition.hasValue()) {
                    readingPosition.setValue(new ReadingPosition(this.getBookFormat(), ""));
                }

                value = readingPosition.getValue();
            } finally {
                this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
            }

            return value;
        }
    }

    /**
     * Marks CHANGE_FLAG_READING_STATUS, the group under which updateDatabase writes the position,
     * reading dates and statistics.
     */
    public final void setReadingPosition(ReadingPosition position) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mReadingPosition.setValue(position);
            this.markChanged(CHANGE_FLAG_READING_STATUS);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * The last-open time lives inside the BookDetail JSON, not in its own column.
     */
    public final long getLastOpenTime() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.getBookDetail().mLastOpenTime;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Keeps the larger of the two times, so the value only moves forward: stored 500 and argument
     * 300 keep 500.
     */
    public final void setLastOpenTime(long lastOpenTime) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.getBookDetail().mLastOpenTime = Math.max(lastOpenTime, this.getBookDetail().mLastOpenTime);
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final long getLastReadingDate() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mLastReadingDate;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setLastReadingDate(long lastReadingDate) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mLastReadingDate = lastReadingDate;
            this.markChanged(CHANGE_FLAG_READING_STATUS);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final long getFinishReadingDate() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mFinishReadingDate;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setFinishReadingDate(long finishReadingDate) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mFinishReadingDate = finishReadingDate;
            this.markChanged(CHANGE_FLAG_READING_STATUS);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Creates an empty ReadingStatistics when none was loaded, without marking a change, so it is
     * written only after a setter marks READING_STATUS.
     */
    public final ReadingStatistics getReadingStatistics() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.mReadingStatistics == null) {
                this.mReadingStatistics = new ReadingStatistics();
            }

            return this.mReadingStatistics;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setReadingStatistics(ReadingStatistics readingStatistics) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mReadingStatistics = readingStatistics;
            this.markChanged(CHANGE_FLAG_READING_STATUS);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * When empty, the uuid is derived from the book file through DkUtils.calcUniversalBookId and
     * cached. If the file is missing it stays "", and the next call tries again. fileExists may
     * relocate the file and flush the row along the way.
     */
    public final String getBookUuid() {
        String bookUuid;
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            if (TextUtils.isEmpty(this.mBookUuid)) {
                if (this.fileExists()) {
                    this.mBookUuid = DkUtils.calcUniversalBookId(this.getBookPath());
                } else {
                    this.mBookUuid = "";
                }
            }

            bookUuid = this.mBookUuid;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

        return bookUuid;
    }

    public final void setBookUuid(String bookUuid) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mBookUuid = bookUuid;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Read without the lock or init(), since the constructor sets it; download success and
     * setBookRevision replace it.
     */
    public final String getBookRevision() {
        return this.mBookRevision;
    }

    public final void setBookRevision(String bookRevision) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mBookRevision = bookRevision;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final String getLastRevision() {
        return this.mLastRevision;
    }

    /**
     * Marks a change only when the text differs; TextUtils.equals treats two nulls as equal.
     */
    public final void setLastRevision(String lastRevision) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            if (!TextUtils.equals(this.mLastRevision, lastRevision)) {
                this.mLastRevision = lastRevision;
                this.markChanged(CHANGE_FLAG_COMMON);
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final int getBookPrice() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            int price = this.mBookPrice;
            return price;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * 16 is CHANGE_FLAG_BOOK_PRICE, so only the BOOK_PRICE column is written for this change.
     */
    public final void setBookPrice(int bookPrice) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mBookPrice = bookPrice;
            this.markChanged(16);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Each reading-info accessor calls deserialize() first so the meta fields hold the parsed
     * "cloud" column before they are read or overwritten.
     */
    public final long getLocalReadingInfoVersion() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mLocalReadingInfoMeta.deserialize();
            return this.mLocalReadingInfoMeta.mLocalReadingInfoVersion;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Marks CHANGE_FLAG_COMMON; updateDatabase writes the cloud JSON only when the book has a
     * non-empty uuid, while setBookCloudInfo writes it directly.
     */
    public final void setLocalReadingInfoVersion(long version) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mLocalReadingInfoMeta.deserialize();
            this.mLocalReadingInfoMeta.mLocalReadingInfoVersion = version;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final String getLocalReadingInfoRevision() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mLocalReadingInfoMeta.deserialize();
            return this.mLocalReadingInfoMeta.mLocalReadingInfoRevision;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setLocalReadingInfoRevision(String revision) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mLocalReadingInfoMeta.deserialize();
            this.mLocalReadingInfoMeta.mLocalReadingInfoRevision = revision;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final String getLocalAnnotationChangeId() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mLocalReadingInfoMeta.deserialize();
            return this.mLocalReadingInfoMeta.mLocalAnnotationChangeId;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setLocalAnnotationChangeId(String changeId) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mLocalReadingInfoMeta.deserialize();
            this.mLocalReadingInfoMeta.mLocalAnnotationChangeId = changeId;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final long getTaskPriority() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            return this.mTaskPriority;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Compares before locking so an unchanged priority returns at once. A change marks
     * CHANGE_FLAG_TASK_PRIORITY, whose column onInitDone reads back to schedule tasks.
     */
    public final void setTaskPriority(long taskPriority) {
        if (this.mTaskPriority != taskPriority) {
            try {
                this.getBookshelfContext().lockBookshelfItem(this.getItemId());
                this.init();
                this.mTaskPriority = taskPriority;
                this.markChanged(CHANGE_FLAG_TASK_PRIORITY);
            } finally {
                this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
            }

        }
    }

    /**
     * Changes the shared statistics object and sets it back, so READING_STATUS is marked and the
     * trace fields are saved on the next flush.
     */
    public final void setBookTraceInfo(String traceId, String abTest) {
        ReadingStatistics statistics = this.getReadingStatistics();
        statistics.traceId = traceId;
        statistics.abTest = abTest;
        this.setReadingStatistics(statistics);
    }

    public final void setOpenTrack(String openTrack) {
        this.mOpenTrack = openTrack;
    }

    public final String getOpenTrack() {
        return this.mOpenTrack;
    }

    /**
     * Starts or restarts a download. A download already in progress first gets bit 128 and is
     * synced, so its task is removed. A fresh BookDownloadInfo then replaces it with bits 16, 32,
     * 64 and 128 cleared. Progress is reset to 0, and 268435528 marks TRANSFER_PROGRESS,
     * DOWNLOAD_INFO and BOOK_STATE before flush and scheduleDownload.
     */
    public void download(String targetUri, String sourceUri, String sourceRevision, String sourceMd5, boolean strategy, Optional<Boolean> option) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.mBookState == BookState.DOWNLOADING || this.mBookState == BookState.UPDATING) {
                this.mDownloadInfo.addFlags(128);
                // syncDownloadTask passes a copy of the current info, so the old task sees bit 128
                // even though mDownloadInfo is replaced right after.
                this.syncDownloadTask();
            }

            BookDownloadInfo downloadInfo;
            // Same revision and same target keep the book in place (DOWNLOADING). Anything else is
            // UPDATING, which on success moves the book URI to the target, resets the type and
            // revision, and deletes the old file. For example, revision "r1" to "r2" is an update.
            if (TextUtils.equals(this.mBookRevision, sourceRevision) && TextUtils.equals(this.getBookUri(), targetUri)) {
                this.mBookState = BookState.DOWNLOADING;
                downloadInfo = new BookDownloadInfo(targetUri, sourceUri, sourceRevision, sourceMd5);
                downloadInfo.setStrategyFlags(strategy, option);
                this.mDownloadInfo = downloadInfo;
            } else {
                this.mBookState = BookState.UPDATING;
                downloadInfo = new BookDownloadInfo(targetUri, sourceUri, sourceRevision, sourceMd5);
                downloadInfo.setStrategyFlags(strategy, option);
                this.mDownloadInfo = downloadInfo;
            }

            this.mDownloadInfo.clearFlags(240);
            this.mTransferProgress = 0;
            this.markChanged(268435528);
            this.flush();
            this.scheduleDownload();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

        // Runs after the lock is released and only to fill in derived data: store books compute
        // their uuid, others their name, which may flush the row.
        if (this.isDkStoreBook()) {
            this.getBookUuid();
        } else {
            this.getItemName();
        }

    }

    /**
     * Goes through getBookType, so a TRIAL book without a uuid does not count as a preview.
     */
    public final boolean isPreview() {
        return this.getBookType() == BookType.TRIAL;
    }

    public final boolean isContentLimited() {
        return this.getLimitType() == BookLimitType.CONTENT;
    }

    /**
     * A TIME limit is ignored when the DRM info's certificate check returns true.
     */
    public final boolean isTimeLimited() {
        return this.getLimitType() == BookLimitType.TIME && !this.getDrmInfo().isDangDangCert();
    }

    public final boolean isVipLimited() {
        return this.getLimitType() == BookLimitType.VIP;
    }

    /**
     * CLOUD_ONLY books never report a file. A missing file is looked for on other storages, and a
     * match updates and flushes the stored URI, so this query can change the row.
     */
    public final boolean fileExists() {
        if (this.getBookState() == BookState.CLOUD_ONLY) {
            return false;
        } else {
            File bookFile = this.getBookFile();
            if (bookFile == null) {
                return false;
            }
            if (bookFile.exists()) {
                return true;
            } else {
                // Collect relative path candidates and look for them on every available storage.
                String absolutePath = bookFile.getAbsolutePath();
                LinkedList<String> candidates = new LinkedList<String>();
                String suffix;
                // A path containing one of the two app folder markers gives a single candidate
                // from the marker onward. Any other path yields every trailing run of segments,
                // longest first: "/a/b/c.epub" gives "a/b/c.epub", "b/c.epub" and "c.epub".
                if (absolutePath.contains("/EvleRio/")) {
                    suffix = absolutePath.substring(absolutePath.indexOf("/EvleRio/"));
                    candidates.add(suffix);
                } else if (absolutePath.contains("/EvleRioHD/")) {
                    suffix = absolutePath.substring(absolutePath.indexOf("/EvleRioHD/"));
                    candidates.add(suffix);
                } else {
                    List<String> segments = Uri.fromFile(bookFile).getPathSegments();
                    suffix = "";

                    for(int i = segments.size() - 1; i >= 0; --i) {
                        String path = segments.get(i) + suffix;
                        candidates.addFirst(path);
                        suffix = "/" + path;
                    }
                }

                // Store books are searched only on writable storages; every other book is searched
                // on all scanned storages. The first match on the first storage wins.
                for (File storage : this.isDkStoreBook() ? FileUtils.scanWritableStorages(ManagedApp.get())
                        : FileUtils.scanStorages(ManagedApp.get())) {
                    Iterator<String> candidateIterator = candidates.iterator();

                    while(candidateIterator.hasNext()) {
                        String candidate = candidateIterator.next();
                        File file = new File(storage, candidate);
                        if (file.exists()) {
                            this.setBookUri(Uri.fromFile(file).toString());
                            this.flush();
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

    /**
     * Returns false for store books and for books with parsed cloud-item info, and true otherwise.
     */
    public final boolean isUploading() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            if (this.isDkStoreBook()) {
                return false;
            } else {
                MiCloudBookItemInfo miCloudInfo = this.getMiCloudBookInfo();
                if (miCloudInfo != null) {
                    return false;
                }
            }

            return true;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * True only while a task exists that is not delayed, paused or failed.
     */
    public final boolean isDownloading() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            if (this.hasDownloadTask()) {
                if (this.isDownloadDelayed()) {
                    return false;
                }

                if (this.isDownloadPaused()) {
                    return false;
                }

                if (this.isDownloadFailed()) {
                    return false;
                }

                return true;
            }

            return false;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * A task exists only in DOWNLOADING or UPDATING state, with non-empty info, and with none of
     * bits 1, 2, 64 or 128 set (195). After a failure, bit 2 makes this false.
     */
    public final boolean hasDownloadTask() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            if (this.mBookState == BookState.NORMAL) {
                return false;
            }

            if (this.mBookState == BookState.CLOUD_ONLY) {
                return false;
            }

            this.init();
            if (this.mDownloadInfo.isEmpty()) {
                return false;
            }

            if (this.mDownloadInfo.hasAnyFlag(195)) {
                return false;
            }

            return true;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Delayed means bit 32 (waiting for wifi) is set, or the download-center task says it was
     * paused automatically.
     */
    public final boolean isDownloadDelayed() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (!this.hasDownloadTask()) {
                return false;
            }

            if (this.mDownloadInfo.isEmpty()) {
                return false;
            }

            if (this.mDownloadInfo.hasAnyFlag(32)) {
                return true;
            }

            if (this.mDownloadCenterTask == null) {
                return false;
            }

            if (!this.mDownloadCenterTask.getIsTaskPausedAutomatically()) {
                return false;
            }

            return true;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Paused means bit 16 from pauseDownload is set, or the task says it was paused automatically.
     */
    public final boolean isDownloadPaused() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (!this.hasDownloadTask()) {
                return false;
            }

            if (this.mDownloadInfo.isEmpty()) {
                return false;
            }

            if (this.mDownloadInfo.hasAnyFlag(16)) {
                return true;
            }

            if (this.mDownloadCenterTask == null) {
                return false;
            }

            if (!this.mDownloadCenterTask.getIsTaskPausedAutomatically()) {
                return false;
            }

            return true;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Does not go through hasDownloadTask, because bit 2 makes that return false. It checks the
     * state and the info directly and reports failure when bit 2 is set or the task says it
     * failed.
     */
    public final boolean isDownloadFailed() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.mBookState == BookState.NORMAL) {
                return false;
            }

            if (this.mBookState == BookState.CLOUD_ONLY) {
                return false;
            }

            if (this.mDownloadInfo.isEmpty()) {
                return false;
            }

            if (this.mDownloadInfo.hasAllFlags(2)) {
                return true;
            }

            if (this.mDownloadCenterTask == null) {
                return false;
            }

            if (!this.mDownloadCenterTask.getIsTaskFailed()) {
                return false;
            }

            return true;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void resumeDownload() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            // Clears the pause and delay bits (240) and the failure bit 2. scheduleDownload then
            // sets bit 32 again if the network rules still require waiting.
            this.mDownloadInfo.clearFlags(240);
            this.mDownloadInfo.clearFlags(2);
            this.markChanged(CHANGE_FLAG_DOWNLOAD_INFO);
            this.flush();
            this.scheduleDownload();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Keeps whatever bit 512 currently holds as the strategy argument and changes only the
     * optional part.
     */
    public final void resumeDownload(Optional<Boolean> option) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mDownloadInfo.setStrategyFlags(this.mDownloadInfo.hasAllFlags(512), option);
            this.resumeDownload();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void resumeDownload(boolean strategy, Optional<Boolean> option) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mDownloadInfo.setStrategyFlags(strategy, option);
            this.resumeDownload();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Clears 240 and sets bit 16. The sync then sees a bit inside mask 112 and pauses the task
     * without removing it.
     */
    public final void pauseDownload() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mDownloadInfo.clearFlags(240);
            this.mDownloadInfo.addFlags(16);
            this.markChanged(CHANGE_FLAG_DOWNLOAD_INFO);
            this.flush();
            this.syncDownloadTask();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Has effect only while a task exists. The book becomes CLOUD_ONLY with bit 128 set, 72 marks
     * BOOK_STATE and DOWNLOAD_INFO, and the sync then removes the task.
     */
    public final void abortDownload() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.hasDownloadTask()) {
                this.mBookState = BookState.CLOUD_ONLY;
                this.mDownloadInfo.clearFlags(240);
                this.mDownloadInfo.addFlags(128);
                this.markChanged(72);
                this.flush();
                this.syncDownloadTask();
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * A book has local files when it has downloaded files, or when it is a cloud-item book whose
     * file exists somewhere other than the downloaded location.
     */
    public final boolean hasLocalFiles() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.hasDownloadedFiles()) {
                return true;
            }

            if (!this.isMiCloudBook()) {
                return false;
            }

            if (!this.hasSourceFiles()) {
                return false;
            }

            return true;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Source files are a file that exists but does not count as downloaded, such as a cloud-item
     * book imported from another path.
     */
    public final boolean hasSourceFiles() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (!this.fileExists()) {
                return false;
            }

            if (this.hasDownloadedFiles()) {
                return false;
            }

            return true;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Linear and store books count any existing file as downloaded. A cloud-item book counts only
     * when its path ends with the local path that Bookshelf.buildMiCloudBookLocalPath builds for
     * its info.
     */
    public final boolean hasDownloadedFiles() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (!this.fileExists()) {
                return false;
            }

            if (this.isLinear()) {
                return true;
            }

            if (this.isDkStoreBook()) {
                return true;
            }

            if (!this.isMiCloudBook()) {
                return false;
            }

            File bookFile = this.getBookFile();
            MiCloudBookItemInfo miCloudInfo = this.getMiCloudBookInfo();
            if (bookFile.getAbsolutePath().endsWith(Bookshelf.buildMiCloudBookLocalPath("", miCloudInfo))) {
                return true;
            }

            return false;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Aborts first so no task keeps writing. clearDownloadedFiles then removes downloaded copies
     * and resets state, and the book file itself is deleted as well, which covers imported source
     * files.
     */
    public void clearLocalFiles() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.abortDownload();
            if (!this.hasLocalFiles()) {
                return;
            }

            this.clearDownloadedFiles();
            FileUtils.safeDelete(this.getBookFile());
            if (this.mBookState != BookState.CLOUD_ONLY) {
                this.mBookState = BookState.CLOUD_ONLY;
                this.markChanged(CHANGE_FLAG_BOOK_STATE);
            }

            this.flush();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Returns 0 when there are no local files. Linear books sum the files under the parent
     * directory of the book file; other books return the file's own length, or the sum of a
     * directory's files.
     */
    public long getLocalFileSize() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (!this.hasLocalFiles()) {
                return 0L;
            } else {
                long size = 0L;
                File file = this.getBookFile();
                if (this.isLinear()) {
                    file = file.getParentFile();
                }

                if (file.isDirectory()) {
                    for (File subFile : FileUtils.listSubFiles(file)) {
                        size += subFile.length();
                    }
                } else {
                    size = file.length();
                }

                return size;
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Deletes by kind: linear books lose the whole parent directory; a cloud-item book also loses
     * its parent directory when the path matches its built local path. Afterwards the book is
     * CLOUD_ONLY, bits 1, 2 and 240 are cleared, bit 64 is set, and progress goes back to 0.
     */
    public void clearDownloadedFiles() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.abortDownload();
            File bookFile = this.getBookFile();
            if (bookFile == null) {
                return;
            }

            if (this.isLinear()) {
                FileUtils.safeDelete(bookFile.getParentFile());
            } else if (this.isDkStoreBook()) {
                FileUtils.safeDelete(bookFile);
            } else if (this.isMiCloudBook()) {
                MiCloudBookItemInfo miCloudInfo = this.getMiCloudBookInfo();
                FileUtils.safeDelete(bookFile);
                if (bookFile.getAbsolutePath().endsWith(Bookshelf.buildMiCloudBookLocalPath("", miCloudInfo))) {
                    FileUtils.safeDelete(bookFile.getParentFile());
                }
            } else {
                FileUtils.safeDelete(bookFile);
            }

            if (this.mBookState != BookState.CLOUD_ONLY) {
                this.mBookState = BookState.CLOUD_ONLY;
                this.markChanged(CHANGE_FLAG_BOOK_STATE);
            }

            this.mDownloadInfo.clearFlags(240);
            this.mDownloadInfo.clearFlags(3);
            this.mDownloadInfo.addFlags(64);
            this.mTransferProgress = 0;
            // 268435520 is TRANSFER_PROGRESS (1 << 28) plus DOWNLOAD_INFO (64), so the cleared
            // progress and flags are written together.
            this.markChanged(268435520);
            this.flush();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * A valid id is exactly 32 characters long once DkStoreBookUuid has extracted it.
     */
    public static boolean checkBookId(String bookUuid) {
        DkStoreBookUuid uuid = new DkStoreBookUuid(bookUuid);
        return uuid.getBookId().length() == 32;
    }

    /**
     * An id made only of digits is treated as a serial id; isDkStoreBook accepts these before its
     * first-character rule.
     */
    public static boolean checkSerialId(String bookUuid) {
        if (TextUtils.isEmpty(bookUuid)) {
            return false;
        } else {
            DkStoreBookUuid uuid = new DkStoreBookUuid(bookUuid);
            if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Numeric ids below 10000000 are fictions, 10000000..49999999 comics, 50000000..99999999 audio books.
    public static boolean checkFictionId(String bookUuid) {
        if (TextUtils.isEmpty(bookUuid)) {
            return false;
        } else {
            DkStoreBookUuid uuid = new DkStoreBookUuid(bookUuid);
            if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
                return false;
            } else {
                // Long.parseLong throws NumberFormatException for a digit string longer than a
                // long can hold, so such ids fail here instead of returning false.
                return Long.parseLong(uuid.getBookId()) < 10000000L;
            }
        }
    }

    public static boolean checkComicId(String bookUuid) {
        if (TextUtils.isEmpty(bookUuid)) {
            return false;
        } else {
            DkStoreBookUuid uuid = new DkStoreBookUuid(bookUuid);
            if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
                return false;
            } else {
                long id = Long.parseLong(uuid.getBookId());
                return id >= 10000000L && id < 50000000L;
            }
        }
    }

    public static boolean checkAudioId(String bookUuid) {
        if (TextUtils.isEmpty(bookUuid)) {
            return false;
        } else {
            DkStoreBookUuid uuid = new DkStoreBookUuid(bookUuid);
            if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
                return false;
            } else {
                long id = Long.parseLong(uuid.getBookId());
                return id >= 50000000L && id < 100000000L;
            }
        }
    }

    /**
     * Maps the id ranges to formats: "12345678" gives SBK, "60000000" gives ABK, "123" or any id
     * with non-digits gives EPUB.
     */
    public static BookFormat getBookFormatFromUuid(String bookUuid) {
        DkStoreBookUuid uuid = new DkStoreBookUuid(bookUuid);
        if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
            return BookFormat.EPUB;
        } else {
            long id = Long.parseLong(uuid.getBookId());
            if (id >= 10000000L && id < 50000000L) {
                return BookFormat.SBK;
            } else {
                return id >= 50000000L && id < 100000000L ? BookFormat.ABK : BookFormat.EPUB;
            }
        }
    }

    // Store book ids are numeric or start with a character outside 'g'..'w' (with 'q' allowed).
    public static boolean isDkStoreBook(String bookUuid) {
        if (checkSerialId(bookUuid)) {
            return true;
        } else {
            // For example "a12" and "q12" count as store ids, "h12" does not, and an empty uuid
            // never does.
            return !(TextUtils.isEmpty(bookUuid) || bookUuid.charAt(0) >= 'g' && bookUuid.charAt(0) <= 'w' && bookUuid.charAt(0) != 'q');
        }
    }

    /**
     * Subclasses override this; many branches below, such as title handling, file search, deletion
     * and source type, depend on it.
     */
    public boolean isDkStoreBook() {
        return false;
    }

    public boolean isVipFree() {
        return false;
    }

    public boolean isCmBook() {
        return false;
    }

    /**
     * Parses the stored JSON into cloud-item info on first call. A parse failure logs the error,
     * drops the raw text and returns null from then on.
     */
    public final MiCloudBookItemInfo getMiCloudBookInfo() {
        LazyField<MiCloudBookItemInfo, String> miCloudInfo = this.mMiCloudInfo;
        if (miCloudInfo.hasRawData()) {
            try {
                this.getBookshelfContext().lockBookshelfItem(this.getItemId());
                if (miCloudInfo.hasValue()) {
                    return miCloudInfo.getValue();
                }

                try {
                    miCloudInfo.setValue(new MiCloudBookItemInfo(new MiCloudItemInfo(new JSONObject(miCloudInfo.getRawData()))));
                    return miCloudInfo.getValue();
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs", e);
                    miCloudInfo.setRawData(null);
                }
            } finally {
                this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
            }
        }

        if (miCloudInfo.hasValue()) {
            return miCloudInfo.getValue();
        } else {
            return null;
        }
    }

    public final void setMiCloudBook(MiCloudBookItemInfo info) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            LazyField<MiCloudBookItemInfo, String> miCloudInfo = this.mMiCloudInfo;
            miCloudInfo.setValue(info);
            this.markChanged(CHANGE_FLAG_MICLOUD);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    public final void detachFromMiCloud() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            LazyField<MiCloudBookItemInfo, String> miCloudInfo = this.mMiCloudInfo;
            // Stores null so that updateDatabase writes NULL to the MICLOUD column on the next
            // flush.
            miCloudInfo.setValue(null);
            this.markChanged(CHANGE_FLAG_MICLOUD);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Unlocked check. Raw text counts as a cloud-item book even before it is parsed, so
     * unparseable text still counts until getMiCloudBookInfo discards it.
     */
    public final boolean isMiCloudBook() {
        LazyField<MiCloudBookItemInfo, String> miCloudInfo = this.mMiCloudInfo;
        if (miCloudInfo.hasRawData()) {
            return true;
        } else {
            return miCloudInfo.getValue() != null;
        }
    }

    public final boolean isDownloadedMiCloudBook() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            // Requires both parsed cloud-item info and a book path that ReaderEnv recognises as a
            // cloud-item download location.
            if (this.getMiCloudBookInfo() != null && ReaderEnv.get().isMiCloudBookPath(this.getBookPath())) {
                return true;
            } else {
                return false;
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    // 3: MiCloud book, 1: store serial, 0: other store book, -1: local book.
    public final int getBookSourceType() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.getMiCloudBookInfo() != null) {
                return 3;
            } else if (this.isDkStoreBook()) {
                return this.getBookType() == BookType.SERIAL ? 1 : 0;
            } else {
                return -1;
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final String getBookIdAtCloud() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            // Cloud-item books use their id at the cloud; every other book uses its uuid.
            return this.getBookSourceType() == 3 ? this.getMiCloudBookInfo().getBookIdAtCloud() : this.getBookUuid();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final Annotation[] getAnnotations() {
        return this.getAnnotationHelper().getAnnotations();
    }

    public final Idea[] getIdeas() {
        return this.getAnnotationHelper().getIdeas();
    }

    /**
     * Each annotation change gives a new random change id while keeping the current version. A
     * non-empty change id marks local edits that the sync methods must send, and it is what their
     * handlers compare against. Ideas do not touch it.
     */
    public final void addAnnotation(Annotation annotation) {
        this.getAnnotationHelper().addAnnotation(annotation);
        this.setBookCloudInfo(this.getLocalReadingInfoVersion(), UUID.randomUUID().toString());
        this.onBookAnnotationChanged();
    }

    public final void addIdea(Idea idea) {
        this.getAnnotationHelper().addIdea(idea);
    }

    /**
     * The caller can suppress the listener notification, but the change id is always renewed.
     */
    public final void removeAnnotation(List<Annotation> annotations, boolean notify) {
        Iterator<Annotation> iterator = annotations.iterator();

        while(iterator.hasNext()) {
            Annotation annotation = iterator.next();
            this.getAnnotationHelper().removeAnnotation(annotation);
        }

        this.setBookCloudInfo(this.getLocalReadingInfoVersion(), UUID.randomUUID().toString());
        if (notify) {
            this.onBookAnnotationChanged();
        }

    }

    public final void removeAnnotation(Annotation annotation) {
        this.getAnnotationHelper().removeAnnotation(annotation);
        this.setBookCloudInfo(this.getLocalReadingInfoVersion(), UUID.randomUUID().toString());
        this.onBookAnnotationChanged();
    }

    public final void removeIdea(Idea idea) {
        this.getAnnotationHelper().removeIdea(idea);
    }

    public final void updateAnnotation(Annotation annotation) {
        this.getAnnotationHelper().updateAnnotation(annotation);
        this.setBookCloudInfo(this.getLocalReadingInfoVersion(), UUID.randomUUID().toString());
        this.onBookAnnotationChanged();
    }

    public final void updateIdea(Idea idea) {
        this.getAnnotationHelper().updateIdea(idea);
    }

    /**
     * All updates and the cloud-info write go into one database transaction, so a failure part way
     * leaves none applied. Listeners are told only after the transaction ends.
     */
    public final void updateAnnotations(List<Annotation> annotations) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            ManagedDatabase db = this.getBookshelfDb();
            db.beginTransaction();

            try {
                Iterator<Annotation> iterator = annotations.iterator();

                while(iterator.hasNext()) {
                    Annotation annotation = iterator.next();
                    this.getAnnotationHelper().updateAnnotation(annotation);
                }

                this.setBookCloudInfo(this.getLocalReadingInfoVersion(), UUID.randomUUID().toString());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            this.onBookAnnotationChanged();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Removes annotations the cloud reported as deleted without renewing the change id, since they
     * are not local edits.
     */
    public final void removeCloudAnnotations(DkCloudAnnotation[] annotations) {
        this.getAnnotationHelper().removeCloudAnnotations(annotations);
        this.onBookAnnotationChanged();
    }

    public final void removeCloudIdeas(DkCloudIdea[] ideas) {
        this.getAnnotationHelper().removeCloudIdeas(ideas);
    }

    /**
     * Updates the in-memory meta, which marks CHANGE_FLAG_COMMON, and also writes the cloud JSON
     * straight to the row, so the change id survives even without a flush. If building the JSON
     * throws, the exception is printed and the transaction ends without being marked successful.
     */
    public void setBookCloudInfo(long version, String changeId) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.setLocalReadingInfoVersion(version);
            this.setLocalAnnotationChangeId(changeId);
            ManagedDatabase db = this.getBookshelfDb();
            db.beginTransaction();

            try {
                JSONObject cloud = new JSONObject();
                cloud.put("local_reading_info_version", this.getLocalReadingInfoVersion());
                cloud.put("local_reading_info_revision", this.getLocalReadingInfoRevision());
                cloud.put("local_annotation_change_id", this.getLocalAnnotationChangeId());
                db.execSQL("UPDATE books SET cloud = ? WHERE _id = ?", new String[]{cloud.toString(), this.getItemId() + ""});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }

    }

    /**
     * Reloads from the database and then notifies annotation listeners, since callers only call
     * this after replacing rows.
     */
    public void reloadAnnotationsWhenDatabaseChanged() {
        this.getAnnotationHelper().reloadAnnotationsWhenDatabaseChanged();
        this.onBookAnnotationChanged();
    }

    public void reloadIdeasWhenDatabaseChanged() {
        this.getAnnotationHelper().reloadIdeasWhenDatabaseChanged();
    }

    /**
     * The listener lists have no synchronization; they are iterated inside MainThread.run.
     */
    public void addAnnotationListener(Book.BookAnnotationListener listener) {
        if (this.mAnnotationListeners == null) {
            this.mAnnotationListeners = new LinkedList<Book.BookAnnotationListener>();
        }

        this.mAnnotationListeners.add(listener);
    }

    public void removeAnnotationListener(Book.BookAnnotationListener listener) {
        if (this.mAnnotationListeners == null) {
            this.mAnnotationListeners = new LinkedList<Book.BookAnnotationListener>();
        }

        this.mAnnotationListeners.remove(listener);
    }

    public void addRefreshListener(Book.BookAnnotationListener listener) {
        if (this.mRefreshListeners == null) {
            this.mRefreshListeners = new LinkedList<Book.BookAnnotationListener>();
        }

        this.mRefreshListeners.add(listener);
    }

    public void removeRefreshListener(Book.BookAnnotationListener listener) {
        if (this.mRefreshListeners == null) {
            this.mRefreshListeners = new LinkedList<Book.BookAnnotationListener>();
        }

        this.mRefreshListeners.remove(listener);
    }

    public final void refresh() {
    }

    /**
     * Defaults for plain books; store or serial subclasses override these.
     */
    public boolean getAllowFreeRead() {
        return true;
    }

    public boolean checkAllowAutoPay(boolean value) {
        return false;
    }

    public boolean getHasAd() {
        return false;
    }

    public int discountNumber() {
        return 0;
    }

    public long discountEndTime() {
        return 0L;
    }

    public void setAllowAutoPay(Optional<Boolean> allowAutoPay) {
    }

    public boolean isLinear() {
        return false;
    }

    public boolean isSerial() {
        return false;
    }

    /**
     * The table whose name the raw SQL in this class also uses directly.
     */
    protected String getItemTableName() {
        return "books";
    }

    protected RunnableFuture<?> getPendingTask() {
        return null;
    }

    /**
     * Fills the columns the cursor constructor leaves out, using Column ordinals rather than
     * CommonColumn. The cloud column is kept as text inside a new LocalReadingInfoMeta, and the
     * download info is rebuilt from its stored text.
     */
    protected boolean initFromDatabase(Cursor cursor) throws Exception {
        this.mBookDetailJson = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.BOOK_DETAIL.ordinal());
        this.mAddedDate = SqliteUtils.getLong(cursor, BookshelfHelper.BooksTable.Column.ADDED_DATE.ordinal());
        this.mAddedFrom = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.ADDED_FROM.ordinal());
        this.mAuthor = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.AUTHOR.ordinal());
        this.mContentEncoding = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.CONTENT_ENCODING.ordinal());
        this.mFileSize = SqliteUtils.getLong(cursor, BookshelfHelper.BooksTable.Column.FILE_SIZE.ordinal());
        this.mLastReadingDate = SqliteUtils.getLong(cursor, BookshelfHelper.BooksTable.Column.LAST_READING_DATE.ordinal());
        this.mReadingStatistics = new ReadingStatistics(SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.READING_STATISTICS.ordinal()));
        String cloud = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.CLOUD.ordinal());
        this.mTransferProgress = SqliteUtils.getInt(cursor, BookshelfHelper.BooksTable.Column.TRANSFER_PROGRESS.ordinal());
        this.mBookPrice = SqliteUtils.getInt(cursor, BookshelfHelper.BooksTable.Column.BOOK_PRICE.ordinal());
        this.mTaskPriority = SqliteUtils.getLong(cursor, BookshelfHelper.BooksTable.Column.TASK_PRIORITY.ordinal());
        this.mFinishReadingDate = SqliteUtils.getLong(cursor, BookshelfHelper.BooksTable.Column.FINISH_READING_DATE.ordinal());
        this.mLocalReadingInfoMeta = new Book.LocalReadingInfoMeta(cloud);
        this.mDownloadInfo = new BookDownloadInfo(SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.DOWNLOAD_INFO.ordinal()));
        return true;
    }

    /**
     * Writes each column group only when its change bit is set. The common group reads through
     * public getters, which take the item lock and may compute values: getBookUuid may derive a
     * uuid from the file, and getItemName may derive a name.
     */
    protected void updateDatabase(ContentValues values) throws Exception {
        if (this.anyChanged(CHANGE_FLAG_COMMON)) {
            values.put(BookshelfHelper.BooksTable.Column.ADDED_DATE.toString(), this.getAddedDate());
            values.put(BookshelfHelper.BooksTable.Column.ADDED_FROM.toString(), this.getAddedFrom());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_NAME.toString(), this.getItemName());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_UUID.toString(), this.getBookUuid());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_URI.toString(), this.getBookUri());
            values.put(BookshelfHelper.BooksTable.Column.ONLINE_COVER_URI.toString(), this.getOnlineCoverUri());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_FORMAT.toString(), this.getBookFormat().toString());
            values.put(BookshelfHelper.BooksTable.Column.FILE_SIZE.toString(), this.getFileSize());
            values.put(BookshelfHelper.BooksTable.Column.AUTHOR.toString(), this.getAuthor());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_DETAIL.toString(), this.getBookDetail().toString());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_UUID.toString(), this.getBookUuid());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_REVISION.toString(), this.getBookRevision());
            values.put(BookshelfHelper.BooksTable.Column.LAST_REVISION.toString(), this.getLastRevision());
            values.put(BookshelfHelper.BooksTable.Column.BOOK_CONTENT.toString(), this.getBookContent().toString());
            values.put(BookshelfHelper.BooksTable.Column.PACKAGE_TYPE.toString(), this.getPackageType().toString());
            // The cloud JSON goes in only for books with a uuid; uuid-less books keep whatever the
            // column holds.
            if (!TextUtils.isEmpty(this.getBookUuid())) {
                try {
                    JSONObject cloud = new JSONObject();
                    cloud.put("local_reading_info_version", this.getLocalReadingInfoVersion());
                    cloud.put("local_reading_info_revision", this.getLocalReadingInfoRevision());
                    cloud.put("local_annotation_change_id", this.getLocalAnnotationChangeId());
                    values.put(BookshelfHelper.BooksTable.Column.CLOUD.toString(), cloud.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.anyChanged(16)) {
            values.put(BookshelfHelper.BooksTable.Column.BOOK_PRICE.toString(), this.getBookPrice());
        }

        // 36 is BOOK_TYPE (4) plus LIMIT_TYPE (32); both columns are written whenever either
        // changed, because the two are parsed together on load.
        if (this.anyChanged(36)) {
            values.put(BookshelfHelper.BooksTable.Column.BOOK_TYPE.toString(), this.getBookType().toString());
            values.put(BookshelfHelper.BooksTable.Column.LIMIT_TYPE.toString(), this.getLimitType().toString());
        }

        if (this.anyChanged(CHANGE_FLAG_BOOK_STATE)) {
            values.put(BookshelfHelper.BooksTable.Column.BOOK_STATE.toString(), this.mBookState.toString());
        }

        if (this.anyChanged(CHANGE_FLAG_TASK_PRIORITY)) {
            values.put(BookshelfHelper.BooksTable.Column.TASK_PRIORITY.toString(), this.mTaskPriority);
        }

        if (this.anyChanged(CHANGE_FLAG_READING_STATUS)) {
            values.put(BookshelfHelper.BooksTable.Column.LAST_READING_DATE.toString(), this.mLastReadingDate);
            values.put(BookshelfHelper.BooksTable.Column.FINISH_READING_DATE.toString(), this.mFinishReadingDate);
            // Reads the lazy field without parsing it, so an unparsed stored position is left as
            // it is and only a parsed or newly set position is written.
            ReadingPosition position = this.mReadingPosition.getValue();
            if (position != null) {
                values.put(BookshelfHelper.BooksTable.Column.LAST_READING_POSITION.toString(), position.toString());
            }

            if (this.mReadingStatistics != null) {
                values.put(BookshelfHelper.BooksTable.Column.READING_STATISTICS.toString(), this.mReadingStatistics.toString());
            }
        }

        if (this.anyChanged(CHANGE_FLAG_DOWNLOAD_INFO) && this.mDownloadInfo != null) {
            // Empty download info is stored as "" so the row no longer holds a stale download.
            values.put(BookshelfHelper.BooksTable.Column.DOWNLOAD_INFO.toString(), this.mDownloadInfo.isEmpty() ? "" : this.mDownloadInfo.toString());
        }

        if (this.anyChanged(CHANGE_FLAG_TRANSFER_PROGRESS)) {
            values.put(BookshelfHelper.BooksTable.Column.TRANSFER_PROGRESS.toString(), this.mTransferProgress);
        }

        if (this.anyChanged(CHANGE_FLAG_MICLOUD)) {
            MiCloudBookItemInfo miCloudInfo = this.mMiCloudInfo.getValue();
            // A null cloud value clears the column.
            if (miCloudInfo != null) {
                values.put(BookshelfHelper.BooksTable.Column.MICLOUD.toString(), miCloudInfo.getFileInfo().getDataObject().toString());
            } else {
                values.putNull(BookshelfHelper.BooksTable.Column.MICLOUD.toString());
            }
        }

    }

    /**
     * Syncs annotations down first. Only when that reports success is the upload queued on the
     * main thread, so an error on the down step means nothing is uploaded. When there is no
     * account or sync is off, syncDownBookReadingInfo still reports success, so the upload is
     * still started.
     */
    public void syncUpBookReadingInfo(final PointAnchor lastReadingAnchor) {
        this.syncDownBookReadingInfo(true, new Book.SyncDownReadingInfoListener() {
            public void onSyncDownBookProgressOk(Book book, boolean changed) {
            }

            public void onSyncDownBookProgressError(Book book, String error) {
            }

            public void onSyncDownBookAnnotationOk(Book book, boolean changed) {
                MainThread.runLater(new Runnable() {
                    public void run() {
                        Book.this.doSyncUpBookReadingInfo(lastReadingAnchor);
                    }
                });
            }

            public void onSyncDownBookAnnotationError(Book book, String error) {
            }

            public void onLocalAnnotationsCalibrated(Book book) {
            }
        });
    }

    /**
     * Progress is sent only for a permanent anchor. Annotations are sent only while a local change
     * id is pending, sorted with the cloud comparator. The reading percent is cut to an int.
     */
    private void doSyncUpBookReadingInfo(final PointAnchor lastReadingAnchor) {
        DkCloudReadingProgress progress = null;
        if (this.getReadingPosition().mAnchor.getIsPermanent()) {
            DkCloudRefPos refPos = this.getRefPosFromAnchor(this.getReadingPosition().mAnchor);
            progress = new DkCloudReadingProgress(refPos);
        }

        DkCloudAnnotation[] cloudAnnotations = null;
        if (!TextUtils.isEmpty(this.getLocalAnnotationChangeId())) {
            LinkedList<DkCloudAnnotation> cloudList = new LinkedList<DkCloudAnnotation>();
            Annotation[] annotations = this.getAnnotations();
            String kernelVersion = EpubEngine.get().getKernelVersion();

            for(int i = 0; i < annotations.length; ++i) {
                Annotation annotation = annotations[i];
                DkCloudAnnotation cloudAnnotation = this.getCloudAnnotation(this.getBookRevision(), kernelVersion, annotation, this.getLocalReadingInfoVersion());
                if (cloudAnnotation != null) {
                    cloudList.add(cloudAnnotation);
                }
            }

            Collections.sort(cloudList, DkCloudAnnotation.createComparator());
            cloudAnnotations = cloudList.toArray(new DkCloudAnnotation[0]);
        }

        StringBuffer bookName = (new StringBuffer()).append(this.getItemName()).append(".").append(this.getBookFormat().name());
        DkCloudReadingInfo readingInfo = new DkCloudReadingInfo(this.getBookUuid(), bookName.toString(), this.isDkStoreBook(), this.getLocalReadingInfoVersion(), ReaderEnv.get().getDeviceId(), this.getBookRevision(), EpubEngine.get().getKernelVersion(), progress, cloudAnnotations);
        DkCloudStorage.get().syncUpReadingInfo((int)this.getReadingPosition().mPercent, this.getReadingStatistics(), readingInfo, DkCloudStorage.ConflictStrategy.MERGE, this.getLocalAnnotationChangeId(), new DkCloudStorage.SyncUpReadingInfoHandler() {
            // Resetting readMillis and readChars stops onConnectivityChanged from starting another
            // upload until more reading has been counted.
            public void onSyncUpReadingProgressOk(DkCloudReadingInfo requestInfo, DkCloudReadingInfo resultInfo, String changeId) {
                ReadingStatistics statistics = Book.this.getReadingStatistics();
                statistics.readMillis = 0L;
                statistics.readChars = 0;
                Book.this.setReadingStatistics(statistics);
                Book.this.flush();
            }

            public void onSyncUpReadingProgressError(DkCloudReadingInfo requestInfo, String error, String extra) {
            }

            // Runs under the whole-bookshelf lock. A change id different from the current one
            // means annotations were edited during the upload, so the whole sync-up starts again
            // rather than overwriting those edits.
            public void onSyncUpAnnotationsOk(DkCloudReadingInfo requestInfo, DkCloudReadingInfo resultInfo, String changeId) {
                try {
                    Book.this.mBookshelfContext.lockBookshelf();
                    if (!changeId.equals(Book.this.getLocalAnnotationChangeId())) {
                        Book.this.syncUpBookReadingInfo(lastReadingAnchor);
                        return;
                    }

                    boolean annotationsChanged = false;
                    // Compares array references, so only a different array object from the storage
                    // layer counts as changed; the rows for this book are then replaced with the
                    // server list.
                    if (requestInfo.getAnnotations() != resultInfo.getAnnotations()) {
                        annotationsChanged = true;
                        ManagedDatabase db = Book.this.mBookshelfContext.getBookshelfDb();
                        if (db == null) {
                            return;
                        }

                        db.beginTransaction();

                        try {
                            String itemId = Book.this.getItemId() + "";
                            db.execSQL("DELETE FROM annotations WHERE book_id = ?", new String[]{itemId});

                            for (DkCloudAnnotation cloudAnnotation : resultInfo.getAnnotations()) {
                                Annotation annotation = Book.this.getLocalAnnotation(Book.this.getBookFormat(), cloudAnnotation);
                                db.execSQL("INSERT INTO annotations(book_id, added_date, annotation_type, annotation_range, annotation_body, annotation_sample, annotation_uuid, modified_date) VALUES(?,?,?,?,?,?,?,?)", new String[]{itemId, annotation.getAddedDate() + "", annotation.getType().toString(), annotation.getRangeJsonString(), annotation.getBodyJsonString(), annotation.getOriginalSample(), annotation.getAnnotationUuid(), annotation.getModifiedDate() + ""});
                            }

                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }
                    }

                    Book.this.reloadAnnotationsWhenDatabaseChanged();
                    // An empty change id records that nothing local is pending, which also stops
                    // doSyncUpBookReadingInfo from sending annotations until the next edit.
                    Book.this.setBookCloudInfo(resultInfo.getCloudVersion(), "");
                    if (annotationsChanged) {
                        Book.this.fuzzyCalibrateLocalAnnotations(Book.this, new Book.AnnotationsCalibrationListener() {
                            public void onCalibrationSuceeded() {
                            }

                            public void onCalibrationFailed() {
                            }

                            public void onCalibrationUnneeded() {
                            }
                        }, false);
                    }
                } finally {
                    Book.this.mBookshelfContext.unlockBookshelf();
                }

            }

            public void onSyncUpAnnotationsError(DkCloudReadingInfo requestInfo, String error, String extra) {
            }
        });
    }

    public void syncDownBookReadingInfo(final Book.SyncDownReadingInfoListener listener) {
        this.syncDownBookReadingInfo(false, listener);
    }

    /**
     * Queues a calibration first, with reuse, so the listener hears when the local anchors were
     * re-fitted. The storage call uses TAKE_SERVER_VERSION when no local change id is pending and
     * MERGE otherwise. Progress is sent only for a permanent anchor that is not a first open.
     */
    public void syncDownBookReadingInfo(final boolean justSyncDownAnnotations, final Book.SyncDownReadingInfoListener listener) {
        this.fuzzyCalibrateLocalAnnotations(this, new Book.AnnotationsCalibrationListener() {
            public void onCalibrationSuceeded() {
                listener.onLocalAnnotationsCalibrated(Book.this);
            }

            public void onCalibrationFailed() {
            }

            public void onCalibrationUnneeded() {
            }
        }, true);
        if (AccountManager.get().hasUserAccount() && PersonalPrefs.get().getSyncEnabled()) {
            DkCloudReadingProgress progress = null;
            if (this.getReadingPosition().mAnchor.getIsPermanent() && !this.getReadingPosition().isFirstOpen()) {
                DkCloudRefPos refPos = this.getRefPosFromAnchor(this.getReadingPosition().mAnchor);
                progress = new DkCloudReadingProgress(refPos);
            }

            DkCloudAnnotation[] cloudAnnotations = new DkCloudAnnotation[0];
            Annotation[] annotations = this.getAnnotations();
            if (annotations != null) {
                LinkedList<DkCloudAnnotation> cloudList = new LinkedList<DkCloudAnnotation>();
                String kernelVersion = EpubEngine.get().getKernelVersion();

                for(int i = 0; i < annotations.length; ++i) {
                    Annotation annotation = annotations[i];
                    DkCloudAnnotation cloudAnnotation = this.getCloudAnnotation(this.getBookRevision(), kernelVersion, annotation, this.getLocalReadingInfoVersion());
                    if (cloudAnnotation != null) {
                        cloudList.add(cloudAnnotation);
                    }
                }

                cloudAnnotations = cloudList.toArray(new DkCloudAnnotation[0]);
            }

            StringBuffer bookName = (new StringBuffer()).append(this.getItemName()).append(".").append(this.getBookFormat().name());
            DkCloudReadingInfo readingInfo = new DkCloudReadingInfo(this.getBookUuid(), bookName.toString(), this.isDkStoreBook(), this.getLocalReadingInfoVersion(), ReaderEnv.get().getDeviceId(), this.getBookRevision(), EpubEngine.get().getKernelVersion(), progress, cloudAnnotations);
            DkCloudStorage.get().syncDownReadingInfo(readingInfo, TextUtils.isEmpty(this.getLocalAnnotationChangeId()) ? DkCloudStorage.ConflictStrategy.TAKE_SERVER_VERSION : DkCloudStorage.ConflictStrategy.MERGE, this.getLocalAnnotationChangeId(), justSyncDownAnnotations, new DkCloudStorage.SyncDownReadingInfoHandler() {
                public void onSyncDownReadingProgressOk(DkCloudReadingInfo requestInfo, DkCloudReadingInfo resultInfo, String changeId) {
                    // A different server progress is turned into an anchor and set on the
                    // in-memory reading position only; no change bit is set here.
                    if (resultInfo.getReadingProgress() != null && !resultInfo.getReadingProgress().equals(requestInfo.getReadingProgress())) {
                        PointAnchor anchor = Book.this.getAnchorFromRefPos(Book.this.getBookFormat(), resultInfo.getReadingProgress().getStartPos(), Book.this.getBookRevision(), resultInfo.getKernelVersion());
                        Book.this.getReadingPosition().mAnchor = anchor;
                        listener.onSyncDownBookProgressOk(Book.this, true);
                    } else {
                        listener.onSyncDownBookProgressOk(Book.this, false);
                    }

                }

                public void onSyncDownReadingProgressError(DkCloudReadingInfo requestInfo, String error, String extra) {
                    listener.onSyncDownBookProgressError(Book.this, error);
                }

                public void onSyncDownAnnotationsOk(DkCloudReadingInfo requestInfo, DkCloudReadingInfo resultInfo, String changeId) {
                    try {
                        Book.this.mBookshelfContext.lockBookshelf();
                        // A changed local change id means edits arrived during the request, so the
                        // sync-down is repeated with the same listener instead of applying stale
                        // results.
                        if (!changeId.equals(Book.this.getLocalAnnotationChangeId())) {
                            Book.this.syncDownBookReadingInfo(justSyncDownAnnotations, listener);
                            return;
                        }

                        if (requestInfo.getAnnotations() == resultInfo.getAnnotations()) {
                            listener.onSyncDownBookAnnotationOk(Book.this, false);
                            return;
                        }

                        // Replaces this book's rows with the server annotations in one
                        // transaction. If it fails, the error is reported and the cloud info is
                        // left untouched.
                        ManagedDatabase db = Book.this.mBookshelfContext.getBookshelfDb();
                        if (db != null) {
                            boolean written = false;
                            db.beginTransaction();

                            try {
                                String itemId = Book.this.getItemId() + "";
                                db.execSQL("DELETE FROM annotations WHERE book_id = ?", new String[]{itemId});

                                for (DkCloudAnnotation cloudAnnotation : resultInfo.getAnnotations()) {
                                    Annotation annotation = Book.this.getLocalAnnotation(Book.this.getBookFormat(), cloudAnnotation);
                                    db.execSQL("INSERT INTO annotations(book_id, added_date, annotation_type, annotation_range, annotation_body, annotation_sample, annotation_uuid, modified_date) VALUES(?,?,?,?,?,?,?,?)", new String[]{itemId, annotation.getAddedDate() + "", annotation.getType().toString(), annotation.getRangeJsonString(), annotation.getBodyJsonString(), annotation.getOriginalSample(), annotation.getAnnotationUuid(), annotation.getModifiedDate() + ""});
                                }

                                db.setTransactionSuccessful();
                                written = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }

                            if (!written) {
                                listener.onSyncDownBookAnnotationError(Book.this, "failed to store annotations");
                                return;
                            }

                            Book.this.reloadAnnotationsWhenDatabaseChanged();
                            // Records the server version together with the change id the request
                            // was made with, then re-anchors. Calibration success, failure or no
                            // need all end in the same changed=true report.
                            Book.this.setBookCloudInfo(resultInfo.getCloudVersion(), changeId);
                            Book.this.fuzzyCalibrateLocalAnnotations(Book.this, new Book.AnnotationsCalibrationListener() {
                                public void onCalibrationSuceeded() {
                                    listener.onSyncDownBookAnnotationOk(Book.this, true);
                                }

                                public void onCalibrationFailed() {
                                    listener.onSyncDownBookAnnotationOk(Book.this, true);
                                }

                                public void onCalibrationUnneeded() {
                                    listener.onSyncDownBookAnnotationOk(Book.this, true);
                                }
                            }, false);
                            return;
                        }
                    } finally {
                        Book.this.mBookshelfContext.unlockBookshelf();
                    }

                }

                public void onSyncDownAnnotationsError(DkCloudReadingInfo requestInfo, String error, String extra) {
                    listener.onSyncDownBookAnnotationError(Book.this, error);
                }
            });
        } else {
            listener.onSyncDownBookProgressOk(this, false);
            listener.onSyncDownBookAnnotationOk(this, false);
        }

    }

    /**
     * Compares local ideas, turned into cloud form and sorted, with the server list fetched for
     * bookId. The lists are compared element by element with LinkedList.equals, and only a
     * difference rewrites the ideas table. The idea cache count is updated with the server count
     * either way.
     */
    public void syncDownBookIdeaInfo(String bookId, final Book.SyncDownReadingInfoListener listener) {
        final LinkedList<DkCloudIdea> localIdeas = new LinkedList<DkCloudIdea>();
        Idea[] ideas = this.getIdeas();
        String kernelVersion = EpubEngine.get().getKernelVersion();

        for(int i = 0; i < ideas.length; ++i) {
            Idea idea = ideas[i];
            DkCloudIdea cloudIdea = (DkCloudIdea)this.getCloudAnnotation(this.getBookRevision(), kernelVersion, idea, this.getLocalReadingInfoVersion());
            if (cloudIdea != null) {
                localIdeas.add(cloudIdea);
            }
        }

        Collections.sort(localIdeas, DkCloudAnnotation.createComparator());
        DkCloudStorage.get().getUserIdeas(bookId, 2, new DkCloudStorage.FetchUserIdeasHandler() {
            public void onFetchUserIdeasOk(LinkedList<DkCloudIdeaInfo> ideaInfos) {
                LinkedList<DkCloudIdea> serverIdeas = new LinkedList<DkCloudIdea>();
                for (DkCloudIdeaInfo info : ideaInfos) {
                    // Server ideas are tagged with the current local revision, kernel version and
                    // reading-info version, the same values used for the local ideas, so equal
                    // content compares equal.
                    serverIdeas.add(new DkCloudIdea(Book.this.getBookRevision(), EpubEngine.get().getKernelVersion(), Book.this.getLocalReadingInfoVersion(), info));
                }

                try {
                    Book.this.mBookshelfContext.lockBookshelf();
                    if (!localIdeas.equals(serverIdeas)) {
                        ManagedDatabase db = Book.this.mBookshelfContext.getBookshelfDb();
                        if (db == null) {
                            return;
                        }

                        db.beginTransaction();

                        try {
                            String itemId = Book.this.getItemId() + "";
                            db.execSQL("DELETE FROM ideas WHERE book_id = ?", new String[]{itemId});

                            for (DkCloudIdea cloudIdea : serverIdeas) {
                                Annotation annotation = Book.this.getLocalAnnotation(Book.this.getBookFormat(), cloudIdea);
                                db.execSQL("INSERT INTO ideas(book_id, added_date, annotation_type, annotation_range, annotation_body, annotation_sample, annotation_uuid, modified_date) VALUES(?,?,?,?,?,?,?,?)", new String[]{itemId, annotation.getAddedDate() + "", annotation.getType().toString(), annotation.getRangeJsonString(), annotation.getBodyJsonString(), annotation.getOriginalSample(), annotation.getAnnotationUuid(), annotation.getModifiedDate() + ""});
                            }

                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }

                        Book.this.reloadIdeasWhenDatabaseChanged();
                        listener.onSyncDownBookAnnotationOk(Book.this, true);
                    } else {
                        listener.onSyncDownBookAnnotationOk(Book.this, false);
                    }

                    DkUserReadingNotesManager.get().updateIdeaCache(Book.this.getBookUuid(), serverIdeas.size());
                } finally {
                    Book.this.mBookshelfContext.unlockBookshelf();
                }
            }

            public void onFetchUserIdeasError(String error) {
                listener.onSyncDownBookAnnotationError(Book.this, error);
            }
        });
    }

    /**
     * Deletes the typesetting and table-of-contents cache rows for this item.
     */
    public final void cleanCache() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.doCleanCache();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final boolean hasNewRevision() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            // Compares the revision strings lexically with String.compareTo: last "b" against book
            // "a" reports a new revision. Both strings must be non-empty, and an UPDATING success
            // clears mLastRevision so this returns false again.
            if (!TextUtils.isEmpty(this.mLastRevision) && !TextUtils.isEmpty(this.mBookRevision) && this.mLastRevision.compareTo(this.mBookRevision) > 0) {
                return true;
            }

            return false;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * After loading, a positive task priority is handed to the bookshelf scheduler, and any
     * download left in DOWNLOADING or UPDATING is resumed.
     */
    protected void onInitDone() {
        super.onInitDone();
        if (this.mTaskPriority > 0L) {
            this.getBookshelfContext().scheduleTasks(this, this.mTaskPriority);
        }

        this.scheduleDownload();
    }

    public void onConnectivityChanged(NetworkMonitor monitor) {
        if (!this.isInitDone()) {
            return;
        }

        // Uploads reading info when the app is in the foreground on any network, or on wifi in any
        // state. Sync must be enabled, an account present, and unsent reading time or characters
        // recorded.
        if ((monitor.isNetworkConnected() && ManagedApp.get().getRunningState() == ManagedApp.RunningState.FOREGROUND || monitor.isWifiConnected()) && PersonalPrefs.get().getSyncEnabled() && AccountManager.get().hasUserAccount()) {
            ReadingStatistics statistics = this.getReadingStatistics();
            if (statistics.readMillis > 0L || statistics.readChars > 0) {
                this.syncUpBookReadingInfo(this.getReadingPosition().mAnchor);
            }
        }

        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            // Rescheduling recomputes the wifi wait bit 32, so wifi-only downloads resume or pause
            // as connectivity changes.
            this.scheduleDownload();
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    protected void onDownloadCenterTaskRunning(DownloadCenterTask task) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            // The task reports a fraction; 0.456 becomes 45 after truncation. Only
            // TRANSFER_PROGRESS is marked, and nothing is flushed here.
            this.mTransferProgress = (int)(task.getDownloadPercentage() * 100.0F);
            this.markChanged(CHANGE_FLAG_TRANSFER_PROGRESS);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    protected void onDownloadCenterTaskSucceeded(DownloadCenterTask task) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            // For a first download, metadata is read from the new file, the size comes from the
            // task or the file if the task reports a negative length, and bits 64 and 1 mark
            // completion. 74 is DOWNLOAD_INFO (64), BOOK_STATE (8) and bit value 2.
            if (this.mBookState == BookState.DOWNLOADING) {
                this.completeBookInfo();
                this.mFileSize = task.getDownloadLength();
                if (this.mFileSize < 0L) {
                    this.mFileSize = this.getBookFile().length();
                }

                this.mBookState = BookState.NORMAL;
                this.mDownloadInfo.clearFlags(240);
                this.mDownloadInfo.addFlags(64);
                this.mDownloadInfo.addFlags(1);
                this.markChanged(74);
                this.flush();
                this.syncDownloadTask();
            } else if (this.mBookState == BookState.UPDATING) {
                // The old file is captured before setBookUri moves the book to the target, so it
                // can be deleted afterwards when the paths differ.
                File oldFile = this.getBookFile();
                this.mFileSize = task.getDownloadLength();
                if (this.mFileSize < 0L) {
                    this.mFileSize = oldFile.length();
                }

                this.setBookUri(this.mDownloadInfo.targetUri);
                this.setBookType(BookType.NORMAL);
                if (this.getLimitType() == BookLimitType.CONTENT) {
                    this.setLimitType(BookLimitType.NONE);
                }

                // Adopting the source revision and clearing mLastRevision makes hasNewRevision
                // false. Bit 2 with 64 keeps hasDownloadTask false now that the state is NORMAL.
                this.mBookRevision = this.mDownloadInfo.sourceRevision;
                this.mLastRevision = "";
                this.mBookState = BookState.NORMAL;
                this.mDownloadInfo.clearFlags(240);
                this.mDownloadInfo.addFlags(64);
                this.mDownloadInfo.addFlags(2);
                this.markChanged(74);
                this.flush();
                this.syncDownloadTask();
                if (!oldFile.equals(this.getBookFile())) {
                    oldFile.delete();
                }
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Sets the failure bit only during DOWNLOADING or UPDATING, and keeps the task so
     * getDownloadFailCode can read its code.
     */
    protected void onDownloadCenterTaskFailed(DownloadCenterTask task) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.mBookState == BookState.DOWNLOADING || this.mBookState == BookState.UPDATING) {
                this.mDownloadInfo.addFlags(2);
                this.markChanged(CHANGE_FLAG_DOWNLOAD_INFO);
                this.flush();
            }
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * When empty, the name is taken from the file name without its suffix. For a cloud-item book
     * with a file, completeBookInfo may then replace it with the EPUB title. The result is flushed
     * so the derived name is stored.
     */
    public final String getItemName() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            if (TextUtils.isEmpty(this.mBookName)) {
                this.init();
                this.mBookName = FileUtils.parseFileNameNoSuffix(this.getBookFile());
                if (this.isMiCloudBook() && this.fileExists()) {
                    this.completeBookInfo();
                }

                this.flush(false);
            }

            return this.mBookName;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public final void setItemName(String bookName) {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            this.mBookName = bookName;
            this.markChanged(CHANGE_FLAG_COMMON);
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    public boolean isCloudOnlyItem() {
        return this.mBookState == BookState.CLOUD_ONLY;
    }

    public final boolean isBook() {
        return true;
    }

    /**
     * Only comments are sent: edits are kept when their cloud form is a DkCloudComment, and
     * deletes only when the annotation is a Comment, sent by uuid. The handler keeps the book name
     * and both lists so a retry can resend them.
     */
    public void syncUpBookAnnotations(Annotation[] editedAnnotations, Annotation[] deletedAnnotations) {
        LinkedList<DkCloudAnnotation> editList = new LinkedList<DkCloudAnnotation>();
        String kernelVersion = EpubEngine.get().getKernelVersion();

        Annotation annotation;
        for(int i = 0; i < editedAnnotations.length; ++i) {
            annotation = editedAnnotations[i];
            DkCloudAnnotation cloudAnnotation = this.getCloudAnnotation(this.getBookRevision(), kernelVersion, annotation, this.getLocalReadingInfoVersion());
            if (cloudAnnotation != null && cloudAnnotation instanceof DkCloudComment) {
                editList.add(cloudAnnotation);
            }
        }

        LinkedList<String> deleteList = new LinkedList<String>();

        for(int i = 0; i < deletedAnnotations.length; ++i) {
            annotation = deletedAnnotations[i];
            if (annotation instanceof Comment) {
                deleteList.add(annotation.getAnnotationUuid());
            }
        }

        StringBuffer bookName = (new StringBuffer()).append(this.getItemName()).append(".").append(this.getBookFormat().name());
        DkCloudReadingInfo readingInfo = new DkCloudReadingInfo(this.getBookUuid(), bookName.toString(), this.isDkStoreBook(), this.getLocalReadingInfoVersion(), ReaderEnv.get().getDeviceId(), this.getBookRevision(), EpubEngine.get().getKernelVersion(), null, null);
        DkCloudStorage.get().editAnnotations(readingInfo, editList.toArray(new DkCloudAnnotation[0]), deleteList.toArray(new String[0]), this.getLocalAnnotationChangeId(), true, new Book.SyncUpAnnotationsHandler(bookName, editList, deleteList));
    }

    /**
     * Builds a local annotation of the matching kind from a cloud one. A bookmark uses one anchor
     * for both ends, a comment copies the public flag only when present, and an idea is public
     * only when the flag equals true. Any other kind gives null.
     */
    private Annotation getLocalAnnotation(BookFormat format, DkCloudAnnotation cloudAnnotation) {
        if (cloudAnnotation instanceof DkCloudComment) {
            PointAnchor startAnchor = this.getAnchorFromRefPos(format, cloudAnnotation.getStartPos(), cloudAnnotation.getBookRevision(), cloudAnnotation.getKernelVersion());
            PointAnchor endAnchor = this.getAnchorFromRefPos(format, cloudAnnotation.getEndPos(), cloudAnnotation.getBookRevision(), cloudAnnotation.getKernelVersion());
            Comment comment = (Comment)Annotation.newComment(cloudAnnotation.getCloudId());
            comment.setAddedDate(cloudAnnotation.getCreationDate().getTime());
            comment.setModifiedDate(cloudAnnotation.getModifiedDate().getTime());
            comment.setStartAnchor(startAnchor);
            comment.setEndAnchor(endAnchor);
            comment.setSample(cloudAnnotation.getSample());
            DkCloudComment cloudComment = (DkCloudComment)cloudAnnotation;
            comment.setNoteText(cloudComment.getNoteText());
            comment.setHighlightColor(cloudComment.getHighlightColor());
            Optional<Boolean> isPublic = cloudComment.isPublic();
            if (isPublic.hasValue()) {
                comment.setPublicValue(isPublic.getValue().booleanValue());
            } else {
                comment.isPublic().clear();
            }

            return comment;
        } else if (cloudAnnotation instanceof DkCloudBookmark) {
            PointAnchor anchor = this.getAnchorFromRefPos(format, cloudAnnotation.getStartPos(), cloudAnnotation.getBookRevision(), cloudAnnotation.getKernelVersion());
            Bookmark bookmark = (Bookmark)Annotation.newBookmark(cloudAnnotation.getCloudId());
            bookmark.setAddedDate(cloudAnnotation.getCreationDate().getTime());
            bookmark.setModifiedDate(cloudAnnotation.getModifiedDate().getTime());
            bookmark.setStartAnchor(anchor);
            bookmark.setEndAnchor(anchor);
            bookmark.setSample(cloudAnnotation.getSample());
            return bookmark;
        } else if (cloudAnnotation instanceof DkCloudIdea) {
            PointAnchor startAnchor = this.getAnchorFromRefPos(format, cloudAnnotation.getStartPos(), cloudAnnotation.getBookRevision(), cloudAnnotation.getKernelVersion());
            PointAnchor endAnchor = this.getAnchorFromRefPos(format, cloudAnnotation.getEndPos(), cloudAnnotation.getBookRevision(), cloudAnnotation.getKernelVersion());
            Idea idea = (Idea)Annotation.newIdea(cloudAnnotation.getCloudId());
            idea.setAddedDate(cloudAnnotation.getCreationDate().getTime());
            idea.setModifiedDate(cloudAnnotation.getModifiedDate().getTime());
            idea.setStartAnchor(startAnchor);
            idea.setEndAnchor(endAnchor);
            idea.setSample(cloudAnnotation.getSample());
            DkCloudIdea cloudIdea = (DkCloudIdea)cloudAnnotation;
            idea.setServerId(cloudIdea.getServerId());
            idea.setNoteText(cloudIdea.getNoteText());
            idea.setPublic(cloudIdea.isPublic().equalsValue(true));
            return idea;
        } else {
            return null;
        }
    }

    /**
     * Reverse of getLocalAnnotation. The revision, kernel version and reading-info version passed
     * in are stamped on the result so the server can tell which layout the positions refer to.
     */
    public DkCloudAnnotation getCloudAnnotation(String bookRevision, String kernelVersion, Annotation annotation, long version) {
        if (annotation instanceof Comment) {
            DkCloudRefPos startPos = this.getRefPosFromAnchor(annotation.getStartAnchor());
            DkCloudRefPos endPos = this.getRefPosFromAnchor(annotation.getEndAnchor());
            Comment comment = (Comment)annotation;
            return new DkCloudComment(bookRevision, kernelVersion, annotation.getAnnotationUuid(), version, new Date(annotation.getAddedDate()), new Date(annotation.getModifiedDate()), startPos, endPos, annotation.getOriginalSample(), comment.getNoteText(), comment.getHighlightColor(), comment.isPublic());
        } else if (annotation instanceof Bookmark) {
            DkCloudRefPos startPos = this.getRefPosFromAnchor(annotation.getStartAnchor());
            return new DkCloudBookmark(bookRevision, kernelVersion, annotation.getAnnotationUuid(), version, new Date(annotation.getAddedDate()), new Date(annotation.getModifiedDate()), startPos, annotation.getOriginalSample());
        } else if (annotation instanceof Idea) {
            DkCloudRefPos startPos = this.getRefPosFromAnchor(annotation.getStartAnchor());
            DkCloudRefPos endPos = this.getRefPosFromAnchor(annotation.getEndAnchor());
            Idea idea = (Idea)annotation;
            return new DkCloudIdea(bookRevision, kernelVersion, idea.getServerId(), annotation.getAnnotationUuid(), version, new Date(annotation.getAddedDate()), new Date(annotation.getModifiedDate()), startPos, endPos, annotation.getOriginalSample(), idea.getNoteText(), idea.isPublic());
        } else {
            return null;
        }
    }

    /**
     * TXT positions use chapter 1, paragraph 0 and the byte offset as both atom and offset. PDF
     * adds 1 to the page index, so page 4 is sent as 5. PDF and SBK send -1 as the byte offset,
     * and any other anchor type gives null.
     */
    private DkCloudRefPos getRefPosFromAnchor(PointAnchor anchor) {
        DkCloudRefPos pos = null;
        if (anchor instanceof EpubCharAnchor) {
            EpubCharAnchor epubAnchor = (EpubCharAnchor)anchor;
            pos = new DkCloudRefPos(epubAnchor.getChapterIndex(), epubAnchor.getParaIndex(), epubAnchor.getAtomIndex(), epubAnchor.getChapterId(), epubAnchor.getByteOffset());
        } else if (anchor instanceof TxtCharAnchor) {
            TxtCharAnchor txtAnchor = (TxtCharAnchor)anchor;
            pos = new DkCloudRefPos(1L, 0L, txtAnchor.getByteOffset(), "", txtAnchor.getByteOffset());
        } else if (anchor instanceof PdfCharAnchor) {
            PdfCharAnchor pdfAnchor = (PdfCharAnchor)anchor;
            pos = new DkCloudRefPos(pdfAnchor.getFixedIndex() + 1L, pdfAnchor.getNodeIndex(), pdfAnchor.getAtomIndex(), "", -1L);
        } else if (anchor instanceof SbkCharAnchor) {
            SbkCharAnchor sbkAnchor = (SbkCharAnchor)anchor;
            pos = new DkCloudRefPos(sbkAnchor.getChapterIndex(), sbkAnchor.getParaIndex(), sbkAnchor.getAtomIndex(), "", -1L);
        }

        return pos;
    }

    /**
     * Inverse of getRefPosFromAnchor: PDF subtracts the 1 again, and TXT uses only the atom index.
     * Formats without a branch, such as MOBI, give a null anchor.
     */
    private PointAnchor getAnchorFromRefPos(BookFormat format, DkCloudRefPos pos, String bookRevision, String kernelVersion) {
        PointAnchor anchor = null;
        if (format == BookFormat.EPUB) {
            anchor = EpubDocument.getCharAnchor(pos.getChapterIndex(), pos.getParaIndex(), pos.getAtomIndex(), bookRevision, pos.getChapterId(), pos.getByteOffset(), kernelVersion);
        } else if (format == BookFormat.TXT) {
            anchor = TxtDocument.getPointAnchor(pos.getAtomIndex());
        } else if (format == BookFormat.PDF) {
            anchor = PdfDocument.getPointAnchor(pos.getChapterIndex() - 1L, pos.getParaIndex(), pos.getAtomIndex());
        } else if (format == BookFormat.SBK) {
            anchor = SbkDocument.getPointAnchor(pos.getChapterIndex(), pos.getParaIndex(), pos.getAtomIndex());
        }

        return anchor;
    }

    private void fuzzyCalibrateLocalAnnotations(final Book book, final Book.AnnotationsCalibrationListener listener, boolean reuseQueued) {
        // Only plain EPUB packages without a time or VIP limit can be calibrated, and only for
        // source type 0 or 2; the listener hears "unneeded" at once otherwise.
        if (book.getBookFormat() != BookFormat.EPUB || book.getPackageType() != BookPackageType.EPUB || book.isTimeLimited() || book.isVipLimited()) {
            listener.onCalibrationUnneeded();
            return;
        }

        int sourceType = book.getBookSourceType();
        if (sourceType != 0 && sourceType != 2) {
            listener.onCalibrationUnneeded();
        } else {
            Book.AnnotationsCalibrationOperation operation = null;
            // Reuse searches from the newest entry down. Because a running operation stays queued
            // until it finishes, a listener can join a calibration that has already started and
            // get its result.
            if (reuseQueued) {
                for(int i = this.mCalibrationOperations.size() - 1; i >= 0; --i) {
                    Book.AnnotationsCalibrationOperation queued = this.mCalibrationOperations.get(i);
                    if (queued.mBook.getItemId() == book.getItemId()) {
                        operation = queued;
                        break;
                    }
                }
            }

            if (operation == null) {
                operation = new Book.AnnotationsCalibrationOperation(book);
                this.mCalibrationOperations.add(operation);
            }

            operation.mListeners.add(listener);
            this.executeQueuedfuzzyCalibration(operation.mBook);
        }
    }

    /**
     * Does nothing while this item is calibrating; the finishing operation calls this again.
     * Otherwise the oldest queued operation for the item runs, so requests for one book run in
     * order, one at a time.
     */
    private void executeQueuedfuzzyCalibration(final Book book) {
        if (!this.mCalibratingBookIds.contains(book.getItemId())) {
            Book.AnnotationsCalibrationOperation operation = null;
            Iterator<Book.AnnotationsCalibrationOperation> iterator = this.mCalibrationOperations.iterator();

            while(iterator.hasNext()) {
                Book.AnnotationsCalibrationOperation queued = iterator.next();
                if (queued.mBook.getItemId() == book.getItemId()) {
                    operation = queued;
                    break;
                }
            }

            if (operation != null) {
                this.mCalibratingBookIds.add(book.getItemId());
                final Book.AnnotationsCalibrationOperation executingOperation = operation;
                this.fuzzyCalibrateLocalAnnotations(operation, new Book.AnnotationsCalibrationListener() {
                    public void onCalibrationSuceeded() {
                        executingOperation.onCalibrationSuceeded();
                        this.onCalibrationFinished();
                    }

                    public void onCalibrationFailed() {
                        executingOperation.onCalibrationFailed();
                        this.onCalibrationFinished();
                    }

                    public void onCalibrationUnneeded() {
                        executingOperation.onCalibrationUnneeded();
                        this.onCalibrationFinished();
                    }

                    // Removes the finished operation and its id before starting the next one, so
                    // the next call finds the following queued entry.
                    private void onCalibrationFinished() {
                        Book.this.mCalibrationOperations.remove(executingOperation);
                        Book.this.mCalibratingBookIds.remove(executingOperation.mBook.getItemId());
                        Book.this.executeQueuedfuzzyCalibration(book);
                    }
                });
            }

        }
    }

    /**
     * Copies the annotations so the background task re-anchors copies while the main thread keeps
     * using the originals. On success the copies are written back through updateAnnotations on the
     * main thread before the listener is told.
     */
    private void fuzzyCalibrateLocalAnnotations(Book.AnnotationsCalibrationOperation operation, final Book.AnnotationsCalibrationListener listener) {
        final Book book = operation.mBook;
        Annotation[] annotations = book.getAnnotations();
        final Annotation[] annotationCopies = new Annotation[annotations.length];

        for(int i = 0; i < annotations.length; ++i) {
            annotationCopies[i] = annotations[i].copy();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                Book.this.fuzzyCalibrateLocalAnnotations(book, annotationCopies, new Book.AnnotationsCalibrationListener() {
                    public void onCalibrationSuceeded() {
                        MainThread.run(new Runnable() {
                            public void run() {
                                book.updateAnnotations(Arrays.asList(annotationCopies));
                                listener.onCalibrationSuceeded();
                            }
                        });
                    }

                    public void onCalibrationFailed() {
                        MainThread.run(new Runnable() {
                            public void run() {
                                listener.onCalibrationFailed();
                            }
                        });
                    }

                    public void onCalibrationUnneeded() {
                        MainThread.run(new Runnable() {
                            public void run() {
                                listener.onCalibrationUnneeded();
                            }
                        });
                    }
                });
                return null;
            }
        };
        AsyncTaskUtils.exe(task, new Void[0]);
    }

    /**
     * Each annotation becomes a text selection with its original sample. The EPUB casts hold
     * because only EPUB books pass the gate. When the engine reports a calibration, the new
     * anchors and samples are written into the copies; a false result counts as unneeded. The book
     * is closed in finally.
     */
    private void fuzzyCalibrateLocalAnnotations(Book book, Annotation[] annotations, Book.AnnotationsCalibrationListener listener) {
        if (book.getDrmInfo().isDangDangCert()) {
            listener.onCalibrationUnneeded();
        } else {
            ArrayList<DocumentSelection<EpubTextAnchor>> selections = new ArrayList<DocumentSelection<EpubTextAnchor>>(annotations.length);
            HashMap<DocumentSelection<EpubTextAnchor>, Annotation> selectionMap = new HashMap<DocumentSelection<EpubTextAnchor>, Annotation>();

            for(int i = 0; i < annotations.length; ++i) {
                Annotation annotation = annotations[i];
                EpubTextAnchor textAnchor = EpubEngineHelper.getTextAnchor((EpubCharAnchor)annotation.getStartAnchor(), (EpubCharAnchor)annotation.getEndAnchor());
                DocumentSelection<EpubTextAnchor> selection = new DocumentSelection<EpubTextAnchor>(textAnchor, annotation.getOriginalSample());
                selections.add(selection);
                selectionMap.put(selection, annotation);
            }

            EpubOpenResult result = EpubEngineHelper.openEpub(book.getBookUri(), (EpubOpenParams)book.getOpenParams());

            try {
                DkeBook dkeBook = result.mDkeBook;
                if (dkeBook == null) {
                    listener.onCalibrationFailed();
                    return;
                }

                if (EpubEngineHelper.fuzzyCalibrateSelections(dkeBook, selections)) {
                    Iterator<DocumentSelection<EpubTextAnchor>> iterator = selections.iterator();

                    while(iterator.hasNext()) {
                        DocumentSelection<EpubTextAnchor> selection = iterator.next();
                        Annotation annotation = selectionMap.get(selection);
                        annotation.setStartAnchor(selection.getTextAnchor().getStartAnchor());
                        annotation.setEndAnchor(selection.getTextAnchor().getEndAnchor());
                        annotation.setSample(selection.getSampleText());
                    }

                    listener.onCalibrationSuceeded();
                    return;
                }

                listener.onCalibrationUnneeded();
            } finally {
                EpubEngineHelper.closeEpub(result);
            }

        }
    }

    public abstract Document openBook(OpenBookDialog dialog, DocumentListener listener, Book.QueryOpenParamCallBack callBack);

    public DocOpenParams getOpenParams() {
        return null;
    }

    public BookDrmInfo getDrmInfo() {
        return null;
    }

    public void setDrmInfo(BookDrmInfo drmInfo) {
    }

    public DkFictionDiscountInfo getFictionDiscountInfo() {
        return null;
    }

    /**
     * Acts only in DOWNLOADING or UPDATING state. When none of bits 1, 2, 16, 64 or 128 is set
     * (211), bit 32 is worked out from the network rules on a copy and saved only if the flags
     * changed. The task is synced afterwards in every case, so wifi-only on mobile data ends in a
     * pause.
     */
    protected final void scheduleDownload() {
        if (this.mBookState == BookState.DOWNLOADING || this.mBookState == BookState.UPDATING) {
            if ((this.getBookType() == BookType.SERIAL || !this.mDownloadInfo.isEmpty()) && !this.mDownloadInfo.hasAnyFlag(211)) {
                // Flag 32 marks a download delayed until wifi is available.
                BookDownloadInfo downloadInfo = new BookDownloadInfo(this.mDownloadInfo);
                if (downloadInfo.hasAnyFlag(BookDownloadInfo.FLAG_ANY_NETWORK)) {
                    downloadInfo.clearFlags(32);
                } else if (downloadInfo.hasAnyFlag(BookDownloadInfo.FLAG_WIFI_ONLY)) {
                    if (NetworkMonitor.get().isWifiConnected()) {
                        downloadInfo.clearFlags(32);
                    } else {
                        downloadInfo.addFlags(32);
                    }
                } else if (ReaderEnv.get().getIsOnlyWifiUploadDownload()) {
                    if (NetworkMonitor.get().isWifiConnected()) {
                        downloadInfo.clearFlags(32);
                    } else {
                        downloadInfo.addFlags(32);
                    }
                } else {
                    downloadInfo.clearFlags(32);
                }

                if (downloadInfo.flags != this.mDownloadInfo.flags) {
                    this.mDownloadInfo = downloadInfo;
                    this.markChanged(CHANGE_FLAG_DOWNLOAD_INFO);
                    this.flush();
                }
            }

            this.syncDownloadTask();
        }
    }

    /**
     * Passes a copy so the queued main-thread work sees the flags as they are now, not later
     * edits.
     */
    protected final void syncDownloadTask() {
        this.doSyncDownloadTask(new BookDownloadInfo(this.mDownloadInfo));
    }

    /**
     * Runs on the main thread under the item lock. With empty info or bit 128 the task is removed.
     * With bits 1 and 2 both set nothing happens. Any of bits 16, 32 or 64 (mask 112) pauses it.
     * Otherwise a finished task is replaced, a missing one is launched, and a stopped one is
     * resumed.
     */
    protected void doSyncDownloadTask(final BookDownloadInfo downloadInfo) {
        MainThread.run(new Runnable() {
            public void run() {
                try {
                    Book.this.getBookshelfContext().lockBookshelfItem(Book.this.getItemId());
                    Book.this.init();
                    if (Book.this.mDownloadCenterTask == null) {
                        Book.this.mDownloadCenterTask = Book.this.getBookshelfContext().getDownloadCenter().getUnhandledTaskByTargetUri(downloadInfo.targetUri);
                    }

                    MiCloudBookItemInfo miCloudInfo;
                    if (!downloadInfo.isEmpty() && !downloadInfo.hasAnyFlag(128)) {
                        if (downloadInfo.hasAllFlags(3)) {
                            return;
                        }

                        if (downloadInfo.hasAnyFlag(112)) {
                            if (Book.this.mDownloadCenterTask != null) {
                                Book.this.getBookshelfContext().getDownloadCenter().pauseTask(Book.this.mDownloadCenterTask);
                            }

                            return;
                        }

                        if (Book.this.mDownloadCenterTask != null && Book.this.mDownloadCenterTask.getIsTaskFinished()) {
                            Book.this.getBookshelfContext().getDownloadCenter().removeTask(Book.this.mDownloadCenterTask);
                            Book.this.mDownloadCenterTask = null;
                        }

                        if (Book.this.mDownloadCenterTask == null) {
                            miCloudInfo = null;
                            // For this scheme the cloud-item JSON follows "?info=", whose six
                            // characters are skipped. If the JSON cannot be parsed, nothing is
                            // launched.
                            if (downloadInfo.sourceUri.startsWith("sybedor://")) {
                                try {
                                    String infoJson = downloadInfo.sourceUri.substring(downloadInfo.sourceUri.indexOf("?info=") + 6);
                                    MiCloudItemInfo itemInfo = new MiCloudItemInfo(new JSONObject(infoJson));
                                    miCloudInfo = new MiCloudBookItemInfo(itemInfo);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }

                            com.evlerio.reader.domain.downloadcenter.BookDownloadInfo centerInfo = new com.evlerio.reader.domain.downloadcenter.BookDownloadInfo();
                            centerInfo.mBookItemId = Book.this.getItemId();
                            if (miCloudInfo != null) {
                                centerInfo.mMiCloudBook = miCloudInfo;
                                centerInfo.mBookName = miCloudInfo.getName();
                                centerInfo.mAuthor = "";
                                centerInfo.mCoverUri = "";
                                centerInfo.mSummary = "";
                                centerInfo.mOrderUuid = Book.this.getBookUuid();
                                centerInfo.mBookUuid = Book.this.getBookUuid();
                                centerInfo.mBookRevision = downloadInfo.sourceRevision;
                            } else {
                                centerInfo.mBookName = Book.this.getItemName();
                                centerInfo.mAuthor = Book.this.getAuthor();
                                centerInfo.mCoverUri = Book.this.getOnlineCoverUri();
                                centerInfo.mSummary = Book.this.getBookDetail().mIntro;
                                centerInfo.mOrderUuid = Book.this.getBookUuid();
                                centerInfo.mBookUuid = Book.this.getBookUuid();
                                centerInfo.mBookRevision = downloadInfo.sourceRevision;
                            }

                            // Downloads started here go ahead on a metered data plan instead of
                            // asking first.
                            centerInfo.mTransferChoiceAtDataPlan = FileTransferPrompter.FlowChargingTransferChoice.Transfer;
                            DownloadCenterRequest request = new DownloadCenterRequest();
                            request.mSourceUri = downloadInfo.sourceUri;
                            request.mTargetUri = downloadInfo.targetUri;
                            request.mTitle = Book.this.getItemName();
                            request.mMd5 = downloadInfo.sourceMd5;
                            request.mDownloadInfo = centerInfo;
                            request.mRequestHeaders.putAll(BookDownloadHelper.getDownloadHttpHeader(Book.this));
                            // Source URIs with this one http prefix are replaced by a signed URL
                            // from DdEpubHelper before launch.
                            if (request.mSourceUri.startsWith("http://distribute.dangdang.com")) {
                                request.mSourceUri = DdEpubHelper.getSignedUrl(downloadInfo.sourceUri);
                            }

                            Book.this.mDownloadCenterTask = Book.this.getBookshelfContext().getDownloadCenter().launchTask(request);
                            Book.this.setPrepareForDownload(false);
                        }

                        if (!Book.this.mDownloadCenterTask.getIsTaskRunning()) {
                            Book.this.getBookshelfContext().getDownloadCenter().resumeTask(Book.this.mDownloadCenterTask);
                        }

                        return;
                    }

                    if (Book.this.mDownloadCenterTask != null) {
                        Book.this.getBookshelfContext().getDownloadCenter().removeTask(Book.this.mDownloadCenterTask);
                        Book.this.mDownloadCenterTask = null;
                        return;
                    }
                } finally {
                    Book.this.getBookshelfContext().unlockBookshelfItem(Book.this.getItemId());
                }

            }
        });
    }

    /**
     * Takes a local file as this cloud-item book's copy when its name matches the cloud item name,
     * unless the book is already NORMAL with an existing file. 10 marks BOOK_STATE (8) and bit
     * value 2. The method does not take the item lock itself.
     */
    protected final void importLocalBookCopyOfMiCloudBook(String filePath, String bookUuid) {
        File file = new File(filePath);
        String name = file.getName();
        if (this.isMiCloudBook() && name.equals(this.getMiCloudBookInfo().getName())) {
            if (this.mBookState != BookState.NORMAL || !this.fileExists()) {
                this.abortDownload();
                this.setBookUuid(bookUuid);
                this.setBookUri(Uri.fromFile(file).toString());
                this.completeBookInfo();
                this.mBookState = BookState.NORMAL;
                this.markChanged(10);
                this.flush();
            }
        }
    }

    /**
     * Local books (source type -1) are left alone; cloud-backed books are aborted and marked
     * CLOUD_ONLY so they can be downloaded again.
     */
    protected final void markBookFileUnexisted() {
        if (this.getBookSourceType() != -1) {
            this.abortDownload();
            this.mBookState = BookState.CLOUD_ONLY;
            this.markChanged(CHANGE_FLAG_BOOK_STATE);
            this.flush();
        }
    }

    private final void doCleanCache() {
        this.getBookCacheDb().beginTransaction();

        try {
            // The item id is placed inside double quotes in the SQL text, in the same transaction
            // as the toc delete.
            this.getBookCacheDb().execSQL(String.format("DELETE FROM %s WHERE %s = \"%s\"", "typesetting", "book_id", this.getItemId() + ""));
            this.getBookCacheDb().execSQL(String.format("DELETE FROM %s WHERE %s = \"%s\"", "toc", "book_id", this.getItemId() + ""));
            this.getBookCacheDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.getBookCacheDb().endTransaction();
        }
    }

    /**
     * "TIMED" and "VIP" become NORMAL because parseBookLimitType carries them as limits. Empty
     * text is NORMAL, and an unknown name throws inside valueOf, which also gives NORMAL.
     */
    protected static final BookType parseBookType(String value) {
        try {
            BookType bookType;
            if (!TextUtils.equals(value, "TIMED") && !TextUtils.equals(value, "VIP")) {
                if (TextUtils.isEmpty(value)) {
                    bookType = BookType.NORMAL;
                } else {
                    bookType = BookType.valueOf(value);
                }
            } else {
                bookType = BookType.NORMAL;
            }

            return bookType;
        } catch (Exception e) {
            e.printStackTrace();
            return BookType.NORMAL;
        }
    }

    /**
     * The book type column wins: "TIMED" is a TIME limit and "VIP" a VIP limit, whatever the limit
     * column says. Otherwise empty text or an unknown name gives NONE.
     */
    protected static final BookLimitType parseBookLimitType(String value, String bookType) {
        try {
            BookLimitType limitType;
            if (TextUtils.equals(bookType, "TIMED")) {
                limitType = BookLimitType.TIME;
                return limitType;
            }

            if (TextUtils.equals(bookType, "VIP")) {
                limitType = BookLimitType.VIP;
                return limitType;
            }

            if (TextUtils.isEmpty(value)) {
                limitType = BookLimitType.NONE;
            } else {
                limitType = BookLimitType.valueOf(value);
            }

            return limitType;
        } catch (Exception e) {
            e.printStackTrace();
            return BookLimitType.NONE;
        }
    }

    protected static final BookFormat parseBookFormat(String value) {
        return TextUtils.isEmpty(value) ? BookFormat.UNKNOWN : BookFormat.fromString(value);
    }

    private static final BookContent parseBookContent(String value) {
        try {
            BookContent content;
            if (TextUtils.isEmpty(value)) {
                content = BookContent.NORMAL;
            } else {
                content = BookContent.valueOf(value);
            }

            return content;
        } catch (Throwable e) {
            return BookContent.NORMAL;
        }
    }

    /**
     * The stored value "PULLING" is read as DOWNLOADING; empty or unknown values give NORMAL.
     */
    private static final BookState parseBookState(String value) {
        try {
            BookState state;
            if (TextUtils.equals(value, "PULLING")) {
                state = BookState.DOWNLOADING;
                return state;
            }

            if (TextUtils.isEmpty(value)) {
                state = BookState.NORMAL;
            } else {
                state = BookState.valueOf(value);
            }

            return state;
        } catch (Exception e) {
            return BookState.NORMAL;
        }
    }

    /**
     * An empty column is worked out from the format: EPUB becomes DIRECTORY for serials and EPUB
     * otherwise, PDF, MOBI and AZW3 map to themselves, and anything else is TXT. A stored "EPUB"
     * on a serial is also read as DIRECTORY, and a bad name gives UNKNOWN.
     */
    private static BookPackageType parseBookPackageType(String value, BookFormat format, BookType bookType) {
        try {
            BookPackageType packageType;
            if (TextUtils.isEmpty(value)) {
                switch(format) {
                    case EPUB:
                        return bookType == BookType.SERIAL ? BookPackageType.DIRECTORY : BookPackageType.EPUB;
                    case PDF:
                        return BookPackageType.PDF;
                    case MOBI:
                        return BookPackageType.MOBI;
                    case AZW3:
                        return BookPackageType.AZW3;
                    default:
                        return BookPackageType.TXT;
                }
            } else {
                if (bookType == BookType.SERIAL && value.equals("EPUB")) {
                    packageType = BookPackageType.DIRECTORY;
                } else {
                    packageType = BookPackageType.valueOf(value);
                }

                return packageType;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return BookPackageType.UNKNOWN;
        }
    }

    /**
     * Created once per book with the item's format, and only after init(), so annotation queries
     * use a loaded item.
     */
    private BookAnnotationHelper getAnnotationHelper() {
        try {
            this.getBookshelfContext().lockBookshelfItem(this.getItemId());
            this.init();
            if (this.mAnnotationHelper == null) {
                this.mAnnotationHelper = new BookAnnotationHelper(this.getBookshelfContext(), this.getItemId(), this.getBookFormat());
            }

            return this.mAnnotationHelper;
        } finally {
            this.getBookshelfContext().unlockBookshelfItem(this.getItemId());
        }
    }

    /**
     * Posted to the main thread; each listener receives a fresh getAnnotations() result.
     */
    private void onBookAnnotationChanged() {
        MainThread.run(new Runnable() {
            public void run() {
                if (Book.this.mAnnotationListeners != null) {
                    Iterator<Book.BookAnnotationListener> iterator = Book.this.mAnnotationListeners.iterator();

                    while(iterator.hasNext()) {
                        Book.BookAnnotationListener listener = iterator.next();
                        listener.onBookAnnotationChanged(Book.this.getAnnotations());
                    }
                }

            }
        });
    }

    /**
     * Refresh listeners get the same callback as annotation listeners; only the cloud sync-up
     * success handler triggers it.
     */
    private void onBookRefresh() {
        MainThread.run(new Runnable() {
            public void run() {
                if (Book.this.mRefreshListeners != null) {
                    Iterator<Book.BookAnnotationListener> iterator = Book.this.mRefreshListeners.iterator();

                    while(iterator.hasNext()) {
                        Book.BookAnnotationListener listener = iterator.next();
                        listener.onBookAnnotationChanged(Book.this.getAnnotations());
                    }
                }

            }
        });
    }

    private interface AnnotationsCalibrationListener {
        void onCalibrationSuceeded();

        void onCalibrationFailed();

        void onCalibrationUnneeded();
    }

    /**
     * Groups every listener waiting on one calibration of one book and passes the single outcome
     * on to each of them in order.
     */
    private class AnnotationsCalibrationOperation {
        public final List<Book.AnnotationsCalibrationListener> mListeners = new LinkedList<Book.AnnotationsCalibrationListener>();
        public final Book mBook;

        public AnnotationsCalibrationOperation(Book book) {
            this.mBook = book;
        }

        public void onCalibrationSuceeded() {
            Iterator<Book.AnnotationsCalibrationListener> iterator = this.mListeners.iterator();

            while(iterator.hasNext()) {
                Book.AnnotationsCalibrationListener listener = iterator.next();
                listener.onCalibrationSuceeded();
            }

        }

        public void onCalibrationFailed() {
            Iterator<Book.AnnotationsCalibrationListener> iterator = this.mListeners.iterator();

            while(iterator.hasNext()) {
                Book.AnnotationsCalibrationListener listener = iterator.next();
                listener.onCalibrationFailed();
            }

        }

        public void onCalibrationUnneeded() {
            Iterator<Book.AnnotationsCalibrationListener> iterator = this.mListeners.iterator();

            while(iterator.hasNext()) {
                Book.AnnotationsCalibrationListener listener = iterator.next();
                listener.onCalibrationUnneeded();
            }

        }
    }

    /**
     * Progress and annotation outcomes arrive as separate callbacks, in any order.
     */
    public interface SyncDownReadingInfoListener {
        void onSyncDownBookProgressOk(Book book, boolean changed);

        void onSyncDownBookProgressError(Book book, String error);

        void onSyncDownBookAnnotationOk(Book book, boolean changed);

        void onSyncDownBookAnnotationError(Book book, String error);

        void onLocalAnnotationsCalibrated(Book book);
    }

    public interface BookAnnotationListener {
        void onBookAnnotationChanged(Annotation[] annotations);
    }

    public interface QueryOpenParamCallBack {
        void onQuery();
    }

    /**
     * Keeps the book name and edit lists so a failed upload can be sent again after a sync-down.
     */
    private class SyncUpAnnotationsHandler implements DkCloudStorage.SyncUpAnnotationsHandler {
        private final StringBuffer mSb;
        private final List<DkCloudAnnotation> mEditList;
        private final List<String> mDeleteList;

        public SyncUpAnnotationsHandler(StringBuffer sb, List<DkCloudAnnotation> editList, List<String> deleteList) {
            this.mSb = sb;
            this.mEditList = editList;
            this.mDeleteList = deleteList;
        }

        public void onSyncUpAnnotationsOk(final DkCloudReadingInfo requestInfo, DkCloudReadingInfo resultInfo, String changeId) {
            // The cloud result is applied only when no local edit happened since the request;
            // otherwise the newer change id stays pending.
            if (changeId.equals(Book.this.getLocalAnnotationChangeId())) {
                Book.this.onBookRefresh();
                Book.this.setBookCloudInfo(resultInfo.getCloudVersion(), changeId);
            }
        }

        public void onSyncUpAnnotationsError(DkCloudReadingInfo requestInfo, String error, boolean retry) {
            // On a retryable error, annotations are synced down and the same edits are sent again
            // with the last flag false. This handler is passed again, so a retry that also asks
            // for a retry repeats the cycle.
            if (retry) {
                Book.this.syncDownBookReadingInfo(true, new Book.SyncDownReadingInfoListener() {
                    public void onSyncDownBookProgressOk(Book book, boolean changed) {
                    }

                    public void onSyncDownBookProgressError(Book book, String message) {
                    }

                    public void onSyncDownBookAnnotationOk(Book book, boolean changed) {
                        DkCloudReadingInfo readingInfo = new DkCloudReadingInfo(Book.this.getBookUuid(), SyncUpAnnotationsHandler.this.mSb.toString(), Book.this.isDkStoreBook(), Book.this.getLocalReadingInfoVersion(), ReaderEnv.get().getDeviceId(), Book.this.getBookRevision(), EpubEngine.get().getKernelVersion(), null, null);
                        DkCloudStorage.get().editAnnotations(readingInfo, SyncUpAnnotationsHandler.this.mEditList.toArray(new DkCloudAnnotation[0]), SyncUpAnnotationsHandler.this.mDeleteList.toArray(new String[0]), Book.this.getLocalAnnotationChangeId(), false, SyncUpAnnotationsHandler.this);
                    }

                    public void onSyncDownBookAnnotationError(Book book, String message) {
                    }

                    public void onLocalAnnotationsCalibrated(Book book) {
                    }
                });
            }

        }
    }

    /**
     * Parsed form of the "cloud" column. Empty text keeps version 0 and empty strings. A missing
     * revision defaults to the book revision at parse time, and a missing change id defaults to
     * "0". A parse error leaves whatever was set before the exception.
     */
    private class LocalReadingInfoMeta extends DelayDeserializedObject {
        private long mLocalReadingInfoVersion = 0L;
        private String mLocalReadingInfoRevision = "";
        private String mLocalAnnotationChangeId = "";

        public LocalReadingInfoMeta(String serializedText) {
            super(serializedText);
        }

        protected void onDeserialize() {
            if (!TextUtils.isEmpty(this.mSerializedText)) {
                try {
                    JSONObject json = new JSONObject(this.mSerializedText);
                    this.mLocalReadingInfoVersion = json.optLong("local_reading_info_version", 0L);
                    this.mLocalReadingInfoRevision = json.optString("local_reading_info_revision", Book.this.mBookRevision);
                    this.mLocalAnnotationChangeId = json.optString("local_annotation_change_id", "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
