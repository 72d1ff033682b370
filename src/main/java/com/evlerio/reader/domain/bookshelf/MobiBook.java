/*
 * MobiBook opens MOBI files as MobiDocument instances and backs the document's callbacks with a
 * cache database, so pagination results and the table of contents outlast one opening. openBook
 * wires a callback that stores and restores serialized arrays in the typesetting and toc tables.
 * Each row is keyed by book id and stamped with the file's size and modification time. openBook
 * also wraps the caller's listener so the shared open counter goes up on open and down on failure
 * or close. getOpenParams requires the book file to be present and, through ensureBookFileExists,
 * moves a cloud-only book to the normal state once its file has appeared.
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

public class MobiBook extends Book {
    protected MobiBook(BookshelfContext bsContext, long itemId, BookPackageType packageType, BookType bookType,
            BookState bookState, boolean tryOpenDocContent, boolean isExcludeFromBookstore) {
        super(bsContext, itemId, packageType, bookType, bookState, tryOpenDocContent, isExcludeFromBookstore);
    }

    protected MobiBook(BookshelfContext bsContext, Cursor c) {
        super(bsContext, c);
    }

    @Override
    public MobiDocument openBook(OpenBookDialog openBookDialog, DocumentListener documentListener,
            QueryOpenParamCallBack callBack) {
        // The counter goes up before the outcome is known; the wrapper listener below brings it
        // back down in onDocOpenFailed and onDocClosed.
        mOpenCount.incrementAndGet();
        final File  txtFile    = getBookFile();
        final BookshelfContext context   = this.getBookshelfContext();
        final ManagedDatabase dbCache = context.getBookCacheDb();
        // Because of this cast, documentListener must be a MobiDocumentListener or null; the
        // forwarding methods below check for null.
        final MobiDocumentListener  txtListener  = (MobiDocumentListener) documentListener;

        MobiDocument document = new MobiDocument(getBookUri(), new MobiDocumentCallback() {
            @Override
            public void savePaginationResult(MobiDocument txtDocument, MobiLayoutParams layoutParams,
                    long[][] paginationResult) {
                try {
                    // The bookshelf lock is taken before the transaction and released in the outer
                    // finally, so it is freed even if endTransaction throws.
                    context.lockBookshelf();
                    dbCache.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("book_id", getItemId());
                        values.put("kernel_version", ReaderEnv.get().getKernelVersion());
                        values.put("layout_params", layoutParams.toString());
                        // Size and modification time stamp the row so that restorePaginationResult
                        // can detect a changed file and discard the cache.
                        values.put("file_size", txtFile.length());
                        values.put("modified_date", txtFile.lastModified());
                        // Serialize paginationResult to a byte array.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(buffer);
                        oos.writeObject(paginationResult);
                        // The whole two-dimensional array is stored as a Java-serialized blob,
                        // which restorePaginationResult reads back with ObjectInputStream and the
                        // same array type.
                        values.put("pagination_result", buffer.toByteArray());
                        dbCache.insert("typesetting", null, values);
                        dbCache.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dbCache.endTransaction();
                    }
                } finally {
                    context.unlockBookshelf();
                }
            }

            @Override
            public long[][] restorePaginationResult(MobiDocument txtDocument, MobiLayoutParams layoutParams) {
                try {
                    context.lockBookshelf();
                    Cursor cursor = null;
                    try {
                        cursor = dbCache.rawQuery(String.format("SELECT * FROM %s WHERE %s = \"%s\"", "typesetting",
                                "book_id", getItemId() + ""), null);
                        // Moving one past the last row lets moveToPrevious visit rows from last to
                        // first; with 3 rows the loop reads positions 2, 1, then 0.
                        cursor.moveToPosition(cursor.getCount());
                        while (cursor.moveToPrevious()) {
                            // check whether file is modified
                            long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                            long modifiedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
                            String kernelVersion = cursor.getString(cursor.getColumnIndex("kernel_version"));
                            // The first row visited whose file size, modification time or kernel
                            // version differs from the current ones deletes every pagination row
                            // for the book. The method then returns null without looking at the
                            // remaining rows.
                            if (fileSize != txtFile.length() || modifiedDate != txtFile.lastModified()
                                    || !kernelVersion.equals(ReaderEnv.get().getKernelVersion())) {
                                dbCache.beginTransaction();
                                try {
                                    dbCache.execSQL(String.format("DELETE FROM %s WHERE %s = \"%s\"", "typesetting",
                                            "book_id", getItemId() + ""));
                                    dbCache.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    dbCache.endTransaction();
                                }
                                return null;
                            }
                            // check whether layout params is the same
                            MobiLayoutParams savedLayoutParams =
                                    MobiLayoutParams.valueOf(cursor.getString(cursor.getColumnIndex("layout_params")));
                            // Rows saved for other layout params, or whose stored string does not
                            // parse, are skipped rather than deleted, so one book can keep results
                            // for several layouts.
                            if (savedLayoutParams == null || !layoutParams.equals(savedLayoutParams)) {
                                continue;
                            }
                            // deserialize to a long array
                            byte[] bytes = cursor.getBlob(cursor.getColumnIndex("pagination_result"));
                            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
                            ObjectInputStream ois = new ObjectInputStream(buffer);
                            try {
                                // The first matching row decides the result; if it fails to
                                // deserialize, null is returned and no other row is tried.
                                return (long[][]) ois.readObject();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                    // Reached when no row matches or when the query or cursor access throws; null
                    // means no cached pagination is available.
                    return null;
                } finally {
                    context.unlockBookshelf();
                }
            }

            @Override
            public void saveContentTable(MobiDocument txtDocument, MobiContentEntryData[] contentTable) {
                try {
                    context.lockBookshelf();
                    dbCache.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("book_id", MobiBook.this.getItemId());
                        values.put("kernel_version", ReaderEnv.get().getKernelVersion());
                        values.put("file_size", txtFile.length());
                        values.put("modified_date", txtFile.lastModified());
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(buffer);
                        oos.writeObject(contentTable);
                        values.put("toc_data", buffer.toByteArray());
                        dbCache.insert("toc", null, values);
                        dbCache.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dbCache.endTransaction();
                    }
                } finally {
                    context.unlockBookshelf();
                }
            }

            @Override
            public MobiContentEntryData[] restoreContentTable(MobiDocument txtDocument) {
                try {
                    context.lockBookshelf();
                    Cursor cursor = null;
                    try {
                        cursor = dbCache.rawQuery(String.format("SELECT * FROM %s WHERE %s = \"%s\"", "toc", "book_id",
                                getItemId() + ""), null);
                        // Rows are read forward, and the first row always decides the result:
                        // stale size or time deletes all toc rows and returns null; otherwise its
                        // toc_data is deserialized.
                        while (cursor.moveToNext()) {
                            long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                            long modifiedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
                            if (fileSize != txtFile.length() || modifiedDate != txtFile.lastModified()) {
                                dbCache.beginTransaction();
                                try {
                                    dbCache.execSQL(String.format("DELETE FROM %s WHERE %s = \"%s\"", "toc", "book_id",
                                            getItemId() + ""));
                                    dbCache.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    dbCache.endTransaction();
                                }
                                return null;
                            }
                            byte[] bytes = cursor.getBlob(cursor.getColumnIndex("toc_data"));
                            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
                            ObjectInputStream ois = new ObjectInputStream(buffer);
                            try {
                                return (MobiContentEntryData[]) ois.readObject();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                    return null;
                } finally {
                    context.unlockBookshelf();
                }
            }

            @Override
            public DocOpenParams queryOpenParams(DocOpenParams openParams) {
                // The passed openParams is ignored. When getOpenParams yields null because the
                // file is missing, the caller's callback runs first and the params are computed
                // again, which may still give null.
                if ((MobiOpenParams) getOpenParams() == null && callBack != null) {
                    callBack.onQuery();
                }
                return getOpenParams();
            }
        });
        document.addDocumentListener(new MobiDocumentListener() {
            @Override
            public void onFindTextCompleted(Document doc, FindTextResult result) {
                if (txtListener != null) {
                    txtListener.onFindTextCompleted(doc, result);
                }
            }

            @Override
            public void onDocOpened(Document doc) {
                if (txtListener != null) {
                    txtListener.onDocOpened(doc);
                }
            }

            @Override
            public void onDocOpenFailed(Document doc) {
                // Undoes the increment from openBook for a document that never opened.
                mOpenCount.decrementAndGet();
                if (txtListener != null) {
                    txtListener.onDocOpenFailed(doc);
                }
            }

            @Override
            public void onDocClosed(Document doc) {
                mOpenCount.decrementAndGet();
                if (txtListener != null) {
                    txtListener.onDocClosed(doc);
                }
            }

            @Override
            public void onDocContentChanged(Document doc) {
                if (txtListener != null) {
                    txtListener.onDocContentChanged(doc);
                }
            }

            @Override
            public void onPaginating(Document doc) {
                if (txtListener != null) {
                    txtListener.onPaginating(doc);
                }
            }

            @Override
            public void onPageCountChanged(Document doc) {
                if (txtListener != null) {
                    txtListener.onPageCountChanged(doc);
                }
            }
        });
        document.open((MobiOpenParams) getOpenParams());
        return document;
    }

    @Override
    public final BookFormat getBookFormat() {
        return BookFormat.MOBI;
    }

    @Override
    public DocOpenParams getOpenParams() {
        // Without the local file there is nothing to open, so null is returned before any state
        // change.
        if (!getBookFile().exists()) {
            return null;
        }
        ensureBookFileExists();
        MobiOpenParams params = new MobiOpenParams();
        params.mOpenUri = getBookUri();
        params.context = DkApp.get().getApplicationContext();
        return params;
    }

    private void ensureBookFileExists() {
        // This check runs without the lock, so books that are already local, or whose file is
        // still missing, never take the item lock.
        if (mBookState == BookState.CLOUD_ONLY && getBookFile().exists()) {
            try {
                getBookshelfContext().lockBookshelfItem(getItemId());
                init();
                // The state is checked again after init() while the item lock is held, so a book
                // that is already NORMAL is not promoted a second time.
                if (mBookState == BookState.CLOUD_ONLY) {
                    mBookState = BookState.NORMAL;
                    // The new state and flags are marked changed and flushed before
                    // syncDownloadTask is called, all while the item lock is still held.
                    mDownloadInfo.clearFlags(240);
                    mDownloadInfo.clearFlags(3);
                    mDownloadInfo.addFlags(64);
                    markChanged(72);
                    flush();
                    syncDownloadTask();
                }
            } finally {
                // Released in finally so an exception from init, flush or the sync still frees the
                // item lock.
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }
        }
    }
}
