/*
 * Represents an AZW3 book on the shelf and opens it as a MobiDocument whose layout caches live in
 * the book cache database. getOpenParams builds open parameters only when the book file is on
 * disk, and first promotes a cloud-only record to normal under an item lock. openBook gives the
 * document a callback that saves and restores pagination results and the table of contents as
 * serialized blobs in the typesetting and toc tables. These rows are keyed by item id and checked
 * against file size, modification time and, for pagination, kernel version. A wrapping listener
 * forwards document events to the caller's listener and keeps the inherited open counter balanced.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.domain.document.mobi.MobiContentEntryData;
import com.evlerio.reader.domain.document.mobi.MobiDocument;
import com.evlerio.reader.domain.document.mobi.MobiDocumentCallback;
import com.evlerio.reader.domain.document.mobi.MobiDocumentListener;
import com.evlerio.reader.domain.document.mobi.MobiLayoutParams;
import com.evlerio.reader.domain.document.mobi.MobiOpenParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Azw3Book extends Book {
    protected Azw3Book(BookshelfContext context, long itemId, BookPackageType packageType, BookType bookType, BookState bookState, boolean isUpdating, boolean needDownloadInfo) {
        super(context, itemId, packageType, bookType, bookState, isUpdating, needDownloadInfo);
    }

    protected Azw3Book(BookshelfContext context, Cursor cursor) {
        super(context, cursor);
    }

    public final BookFormat getBookFormat() {
        return BookFormat.AZW3;
    }

    /**
     * Returns null when the book file is absent, so callers must treat null as not openable yet;
     * queryOpenParams relies on that null to trigger the caller's query callback.
     */
    public DocOpenParams getOpenParams() {
        if (!getBookFile().exists()) {
            return null;
        }
        // Runs only after the existence check, so a cloud-only record is promoted only once its
        // file is actually present.
        ensureBookFileExists();
        MobiOpenParams openParams = new MobiOpenParams();
        openParams.mOpenUri = getBookUri();
        openParams.context = DkApp.get().getApplicationContext();
        return openParams;
    }

    /**
     * The state is tested once without the lock and again after locking and init(), so only a
     * caller that still sees CLOUD_ONLY under the lock rewrites the flags, flushes and syncs the
     * download task.
     */
    private void ensureBookFileExists() {
        if (this.mBookState == BookState.CLOUD_ONLY && getBookFile().exists()) {
            try {
                // The finally block releases the item lock even if init, flush or syncDownloadTask
                // throws.
                getBookshelfContext().lockBookshelfItem(getItemId());
                init();
                if (this.mBookState == BookState.CLOUD_ONLY) {
                    // The state change, flag updates, change mark, flush and download-task sync
                    // all run while the item is locked.
                    this.mBookState = BookState.NORMAL;
                    this.mDownloadInfo.clearFlags(240);
                    this.mDownloadInfo.clearFlags(3);
                    this.mDownloadInfo.addFlags(64);
                    markChanged(72);
                    flush();
                    syncDownloadTask();
                }
            } finally {
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }
        }
    }

    /**
     * The open counter is raised before anything else; the wrapper listener lowers it on
     * onDocOpenFailed or onDocClosed, so each open must end in one of those events to bring it
     * back.
     */
    public MobiDocument openBook(OpenBookDialog ui, DocumentListener listener, QueryOpenParamCallBack queryOpenParamCallBack) {
        this.mOpenCount.incrementAndGet();
        final File bookFile = getBookFile();
        final BookshelfContext context = getBookshelfContext();
        final ManagedDatabase bookCacheDb = context.getBookCacheDb();
        // A null listener passes this cast and is tolerated because every forwarding method checks
        // for null; a non-null listener of another type throws ClassCastException here.
        final MobiDocumentListener mobiListener = (MobiDocumentListener) listener;
        final MobiDocumentCallback mobiCallback = new MobiDocumentCallback() {
            public void savePaginationResult(MobiDocument doc, MobiLayoutParams params, long[][] paginationResult) {
                try {
                    // Locks are taken as bookshelf lock, then database transaction; the inner
                    // finally ends the transaction before the outer finally releases the lock.
                    context.lockBookshelf();
                    bookCacheDb.beginTransaction();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("book_id", Long.valueOf(Azw3Book.this.getItemId()));
                        cv.put("kernel_version", ReaderEnv.get().getKernelVersion());
                        // Layout params are stored as text and parsed back with
                        // MobiLayoutParams.valueOf, then compared with equals, so toString and
                        // valueOf must round-trip for a cached row ever to match.
                        cv.put("layout_params", params.toString());
                        // File size and modification time record which version of the book file
                        // these page breaks were computed for.
                        cv.put("file_size", Long.valueOf(bookFile.length()));
                        cv.put("modified_date", Long.valueOf(bookFile.lastModified()));
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        new ObjectOutputStream(byteArrayOutputStream).writeObject(paginationResult);
                        cv.put("pagination_result", byteArrayOutputStream.toByteArray());
                        // Each call inserts a new row instead of replacing one, so a book can hold
                        // several pagination rows, one per saved layout.
                        bookCacheDb.insert("typesetting", null, cv);
                        bookCacheDb.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        bookCacheDb.endTransaction();
                    }
                } finally {
                    context.unlockBookshelf();
                }
            }

            // Returns null when no usable cache exists. Example: rows A, B, C saved in that order
            // are visited C first; if C matches file and kernel but has other layout params it is
            // skipped; if B then matches everything its blob is returned; if B instead fails the
            // file or kernel test, every row for the book, A included, is deleted and null is
            // returned.
            public long[][] restorePaginationResult(MobiDocument doc, MobiLayoutParams params) {
                try {
                    context.lockBookshelf();
                    Cursor cursor = null;
                    try {
                        cursor = bookCacheDb.rawQuery(String.format("SELECT * FROM %s WHERE %s = \"%s\"",
                                "typesetting", "book_id", "" + Azw3Book.this.getItemId()), null);
                        // Walk from the newest row back to the oldest
                        cursor.moveToPosition(cursor.getCount());
                        // moveToPosition(count) puts the cursor just past the last row, so the
                        // first moveToPrevious lands on the last row; with no rows the loop body
                        // never runs.
                        while (cursor.moveToPrevious()) {
                            long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                            long modifiedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
                            String kernelVersion = cursor.getString(cursor.getColumnIndex("kernel_version"));
                            // A null stored kernel version would throw NullPointerException here,
                            // which the outer catch prints before null is returned.
                            if (fileSize == bookFile.length()
                                    && modifiedDate == bookFile.lastModified()
                                    && kernelVersion.equals(ReaderEnv.get().getKernelVersion())) {
                                MobiLayoutParams layoutParams = MobiLayoutParams.valueOf(cursor.getString(cursor.getColumnIndex("layout_params")));
                                // A row whose layout params cannot be parsed or differ is skipped
                                // rather than deleted, since it is still valid for its own layout.
                                if (layoutParams == null || !params.equals(layoutParams)) {
                                    continue;
                                }
                                byte[] blob = cursor.getBlob(cursor.getColumnIndex("pagination_result"));
                                ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(blob));
                                try {
                                    // A blob that cannot be deserialized makes the method return
                                    // null at once, without trying older rows or removing the bad
                                    // one.
                                    return (long[][]) objectInputStream.readObject();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                            // The file or kernel changed: the cached results are stale, drop them all
                            bookCacheDb.beginTransaction();
                            try {
                                bookCacheDb.execSQL(String.format("DELETE FROM %s WHERE %s = \"%s\"",
                                        "typesetting", "book_id", "" + Azw3Book.this.getItemId()));
                                bookCacheDb.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                bookCacheDb.endTransaction();
                            }
                            // Stops the scan because the rows still under the cursor were just
                            // deleted.
                            break;
                        }
                    } catch (Exception e) {
                        // Query and column lookup errors are printed and fall through to the null
                        // return.
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return null;
                } finally {
                    context.unlockBookshelf();
                }
            }

            // Unlike pagination no layout params are stored, so one table of contents serves every
            // layout; kernel_version is written but restoreContentTable compares only file size
            // and modification time.
            public void saveContentTable(MobiDocument doc, MobiContentEntryData[] contents) {
                try {
                    context.lockBookshelf();
                    bookCacheDb.beginTransaction();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("book_id", Long.valueOf(Azw3Book.this.getItemId()));
                        cv.put("kernel_version", ReaderEnv.get().getKernelVersion());
                        cv.put("file_size", Long.valueOf(bookFile.length()));
                        cv.put("modified_date", Long.valueOf(bookFile.lastModified()));
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        new ObjectOutputStream(byteArrayOutputStream).writeObject(contents);
                        cv.put("toc_data", byteArrayOutputStream.toByteArray());
                        bookCacheDb.insert("toc", null, cv);
                        bookCacheDb.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        bookCacheDb.endTransaction();
                    }
                } finally {
                    context.unlockBookshelf();
                }
            }

            // Only the first row returned is examined: if it matches the file its table is
            // returned, otherwise all toc rows for the book are deleted and null is returned.
            public MobiContentEntryData[] restoreContentTable(MobiDocument doc) {
                try {
                    context.lockBookshelf();
                    Cursor cursor = null;
                    try {
                        cursor = bookCacheDb.rawQuery(String.format("SELECT * FROM %s WHERE %s = \"%s\"",
                                "toc", "book_id", "" + Azw3Book.this.getItemId()), null);
                        if (!cursor.moveToNext()) {
                            return null;
                        }
                        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                        long modifiedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
                        if (fileSize != bookFile.length() || modifiedDate != bookFile.lastModified()) {
                            // The file changed: the cached table of contents is stale, drop it
                            bookCacheDb.beginTransaction();
                            try {
                                bookCacheDb.execSQL(String.format("DELETE FROM %s WHERE %s = \"%s\"",
                                        "toc", "book_id", "" + Azw3Book.this.getItemId()));
                                bookCacheDb.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                bookCacheDb.endTransaction();
                            }
                            return null;
                        }
                        byte[] blob = cursor.getBlob(cursor.getColumnIndex("toc_data"));
                        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(blob));
                        try {
                            // A read or cast failure returns null and leaves the row in place.
                            return (MobiContentEntryData[]) objectInputStream.readObject();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return null;
                } finally {
                    context.unlockBookshelf();
                }
            }

            // The incoming params are ignored. When the file is missing and a callback was given,
            // onQuery runs first and getOpenParams is called again, so the result is non-null only
            // if the file exists once onQuery returns.
            public DocOpenParams queryOpenParams(DocOpenParams params) {
                if (Azw3Book.this.getOpenParams() == null && queryOpenParamCallBack != null) {
                    queryOpenParamCallBack.onQuery();
                }
                return Azw3Book.this.getOpenParams();
            }
        };
        // The document receives the callback, through which it reaches the save and restore
        // methods above.
        final MobiDocument doc = new MobiDocument(getBookUri(), mobiCallback);
        // Wraps the caller's listener so open-count bookkeeping happens even when that listener is
        // null.
        MobiDocumentListener docListener = new MobiDocumentListener() {
            public void onFindTextCompleted(Document doc, FindTextResult findTextResult) {
                if (mobiListener != null) {
                    mobiListener.onFindTextCompleted(doc, findTextResult);
                }
            }

            public void onDocOpened(Document doc) {
                if (mobiListener != null) {
                    mobiListener.onDocOpened(doc);
                }
            }

            public void onDocOpenFailed(Document doc) {
                // A failed open ends this open attempt, undoing the increment made at the start of
                // openBook.
                Azw3Book.this.mOpenCount.decrementAndGet();
                if (mobiListener != null) {
                    mobiListener.onDocOpenFailed(doc);
                }
            }

            public void onDocClosed(Document doc) {
                Azw3Book.this.mOpenCount.decrementAndGet();
                if (mobiListener != null) {
                    mobiListener.onDocClosed(doc);
                }
            }

            public void onDocContentChanged(Document doc) {
                if (mobiListener != null) {
                    mobiListener.onDocContentChanged(doc);
                }
            }

            public void onPaginating(Document doc) {
                if (mobiListener != null) {
                    mobiListener.onPaginating(doc);
                }
            }

            public void onPageCountChanged(Document doc) {
                if (mobiListener != null) {
                    mobiListener.onPageCountChanged(doc);
                }
            }
        };
        // The wrapper is registered before open so that events raised while opening, including
        // failure, reach it and adjust the counter.
        doc.addDocumentListener(docListener);
        // getOpenParams returns null if the file is missing; null passes the cast and is handed to
        // open, and the outcome reaches the caller through onDocOpened or onDocOpenFailed.
        doc.open((MobiOpenParams) getOpenParams());
        return doc;
    }
}
