package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.FindTextResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The book cache rows ("typesetting" and "toc") that a plain-file book keeps for its document:
 * a result is reused only while the file's size, date and the kernel version are unchanged.
 */
class FormatBookCache {
    private final Book mBook;

    FormatBookCache(Book book) {
        mBook = book;
    }

    void save(String table, String column, String layoutParams, Serializable data) {
        File file = mBook.getBookFile();
        BookshelfContext context = mBook.getBookshelfContext();
        ManagedDatabase db = context.getBookCacheDb();
        try {
            context.lockBookshelf();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("book_id", mBook.getItemId());
                values.put("kernel_version", ReaderEnv.get().getKernelVersion());
                if (layoutParams != null) {
                    values.put("layout_params", layoutParams);
                }
                values.put("file_size", file.length());
                values.put("modified_date", file.lastModified());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(buffer);
                oos.writeObject(data);
                oos.flush();
                values.put(column, buffer.toByteArray());
                db.insert(table, null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            context.unlockBookshelf();
        }
    }

    /**
     * The newest stored object whose layout matches (any layout when layoutParams is null); a
     * stale row clears the book's rows of that table.
     */
    Object restore(String table, String column, String layoutParams) {
        File file = mBook.getBookFile();
        BookshelfContext context = mBook.getBookshelfContext();
        ManagedDatabase db = context.getBookCacheDb();
        Cursor cursor = null;
        try {
            context.lockBookshelf();
            cursor = db.rawQuery("SELECT * FROM " + table + " WHERE book_id = ?", new String[]{Long.toString(mBook.getItemId())});
            cursor.moveToPosition(cursor.getCount());
            while (cursor.moveToPrevious()) {
                long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                long modifiedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
                String kernelVersion = cursor.getString(cursor.getColumnIndex("kernel_version"));
                if (fileSize != file.length() || modifiedDate != file.lastModified()
                        || kernelVersion == null || !kernelVersion.equals(ReaderEnv.get().getKernelVersion())) {
                    db.execSQL("DELETE FROM " + table + " WHERE book_id = ?", new Object[]{mBook.getItemId()});
                    return null;
                }
                if (layoutParams != null && !layoutParams.equals(cursor.getString(cursor.getColumnIndex("layout_params")))) {
                    continue;
                }
                byte[] bytes = cursor.getBlob(cursor.getColumnIndex(column));
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                return ois.readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            context.unlockBookshelf();
        }
        return null;
    }

    /**
     * Passes document events on and ends the book's open count when the document closes or fails
     * to open.
     */
    DocumentListener wrap(final DocumentListener listener) {
        return new DocumentListener() {
            @Override
            public void onDocOpened(Document doc) {
                if (listener != null) {
                    listener.onDocOpened(doc);
                }
            }

            @Override
            public void onDocOpenFailed(Document doc) {
                mBook.mOpenCount.decrementAndGet();
                if (listener != null) {
                    listener.onDocOpenFailed(doc);
                }
            }

            @Override
            public void onDocClosed(Document doc) {
                mBook.mOpenCount.decrementAndGet();
                if (listener != null) {
                    listener.onDocClosed(doc);
                }
            }

            @Override
            public void onPaginating(Document doc) {
                if (listener != null) {
                    listener.onPaginating(doc);
                }
            }

            @Override
            public void onPageCountChanged(Document doc) {
                if (listener != null) {
                    listener.onPageCountChanged(doc);
                }
            }

            @Override
            public void onFindTextCompleted(Document doc, FindTextResult result) {
                if (listener != null) {
                    listener.onFindTextCompleted(doc, result);
                }
            }

            @Override
            public void onDocContentChanged(Document doc) {
                if (listener != null) {
                    listener.onDocContentChanged(doc);
                }
            }
        };
    }
}
