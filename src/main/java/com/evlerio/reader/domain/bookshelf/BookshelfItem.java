/*
 * Base for bookshelf entries that buffers edits as change bits and writes them to a table named by
 * the subclass. Subclasses load their fields from a cursor in initFromDatabase and put changed
 * columns into ContentValues in updateDatabase. flushOrThrow inserts a row on the first write and
 * updates it afterward, then reports the changed bits to the shared BookshelfContext. Items not
 * yet stored count as initialized when built; stored items load lazily through init. Each state
 * change holds the item lock taken from the context.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.common.network.NetworkMonitor;

import java.io.File;

public abstract class BookshelfItem extends LocalBookshelf.BookshelfItemBase {
    private final long mItemId;
    private long mCategoryId;
    private boolean mInDatabase = false;
    private boolean mTemporary = true;
    private boolean mInitDone = false;
    private boolean mIsValid = true;
    /**
     * Bitmask of pending edits, set by markChanged and cleared by a flush that does not throw.
     */
    private int mChangeFlags = 0;
    /**
     * Set for items loaded from the database, for temporary items, and after the first update; a
     * new permanent item's inserting flush sends no notification.
     */
    private boolean mNotifyChange = false;
    protected final BookshelfContext mBookshelfContext;

    public final static int CHANGE_FLAG_COMMON = 0x00000002;

    private final static int CHANGE_FLAG_ALL = 0xFFFFFFFF;
    /**
     * Only the low 24 bits reach listeners: pending flags 0x01000002 are written but reported as
     * 0x00000002.
     */
    private final static int CHANGE_NOTIFY_MASK = 0x00FFFFFF;

    /**
     * A temporary item is never treated as stored. A new permanent item (temporary false,
     * inDatabase false) gets every change bit set, so its first flush writes all columns.
     */
    protected BookshelfItem(BookshelfContext context, long itemId, boolean temporary, boolean inDatabase) {
        mBookshelfContext = context;
        mItemId = itemId;
        mTemporary = temporary;
        mInDatabase = !mTemporary && inDatabase;
        mChangeFlags = mInDatabase ? 0x00000000 : CHANGE_FLAG_ALL;
        mNotifyChange = mInDatabase || mTemporary;
        if (!mInDatabase) {
            mInitDone = true;
            onInitDone();
        }
    }

    @Override
    public void onConnectivityChanged(NetworkMonitor monitor) {

    }

    public final long getItemId() {
        return mItemId;
    }

    public final boolean isTemporary() {
        return mTemporary;
    }

    public final long getCategoryId() {
        return mCategoryId;
    }

    public boolean hasCategory() {
        return mCategoryId != 0;
    }

    protected void clearCategoryId() {
        setCategoryId(0);
    }

    protected final void setCategoryId(long categoryId) {
        mCategoryId = categoryId;
    }

    public final boolean isValid() {
        // Read under the item lock so it sees the result of an init running on another thread.
        try {
            mBookshelfContext.lockBookshelfItem(getItemId());
            return mIsValid;
        } finally {
            mBookshelfContext.unlockBookshelfItem(getItemId());
        }
    }

    public final boolean hasAnyChanged() {
        return anyChanged(CHANGE_FLAG_ALL);
    }

    public final boolean hasAnyChanged(int level) {
        return anyChanged(level);
    }

    public final boolean isCategory() {
        return !isBook();
    }

    public final void flush() {
        flush(true);
    }

    /**
     * With sync false the flush goes to one queue shared by all items, so queued flushes run in
     * order; errors are logged, not thrown.
     */
    public final void flush(boolean sync) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    mBookshelfContext.lockBookshelfItem(getItemId());
                    try {
                        flushOrThrow();
                    } catch (Throwable e) {
                        Debugger.get().printThrowable(LogLevel.ERROR,
                                "shelf", "flush exception!", e);
                    }
                } finally {
                    mBookshelfContext.unlockBookshelfItem(getItemId());
                }
            }
        };
        if (sync) {
            task.run();
        } else {
            PooledThread.runInQueue(task, BookshelfItem.class.getName());
        }
    }

    public final void flushOrThrow() throws Exception {
        try {
            mBookshelfContext.lockBookshelfItem(getItemId());

            // Snapshot taken before the flags are cleared, for the notification below.
            int anyChanged = mChangeFlags;
            // Temporary items skip the database but still clear their flags and may notify.
            if (!mTemporary) {
                getBookshelfDb().beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    // On the first write the id is added and every flag set, so updateDatabase
                    // emits all columns for the insert.
                    if (!mInDatabase) {
                        values.put("_id", mItemId);
                        mChangeFlags = CHANGE_FLAG_ALL;
                    }
                    updateDatabase(values);
                    // When updateDatabase adds no columns, no row is written and mInDatabase stays
                    // false, so the next flush tries the insert again.
                    if (values.size() > 0) {
                        if (!mInDatabase) {
                            getBookshelfDb().insert(getItemTableName(), null, values);
                            mInDatabase = true;
                        } else {
                            getBookshelfDb().update(getItemTableName(), values, "_id = ?", new String[]{Long.toString(mItemId)});
                            mNotifyChange = true;
                        }
                    }
                    getBookshelfDb().setTransactionSuccessful();
                } finally {
                    getBookshelfDb().endTransaction();
                }
            }
            mChangeFlags = 0;

            if (mNotifyChange) {
                // E.g. snapshot 0xFFFFFFFF after an insert masks to 0x00FFFFFF; a snapshot of
                // 0x01000000 masks to zero and nothing is sent.
                anyChanged &= CHANGE_NOTIFY_MASK;
                if (anyChanged != 0) {
                    getBookshelfContext().notifyItemChanged(BookshelfItem.this, anyChanged);
                }
            }
        } finally {
            mBookshelfContext.unlockBookshelfItem(getItemId());
        }
    }

    /**
     * After this the next flush writes the item, inserting it since it was never marked as stored.
     */
    protected void makePermanent() {
        if (mTemporary) {
            mTemporary = false;
        }
    }

    protected final void init() {
        if (mInitDone) {
            return;
        }
        if (mInDatabase) {
            Cursor c = null;
            try {
                // Loads the row with this item's id and hands the cursor, moved to its first row,
                // to init(Cursor); errors are only printed, leaving the item uninitialized.
                c = getBookshelfDb().rawQuery(String.format(
                        "SELECT * FROM %1$s WHERE _id IS '%2$s'",
                        getItemTableName(), mItemId), null);
                c.moveToFirst();
                init(c);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            init(null);
        }
    }

    protected final void init(Cursor c) {
        // Checked once without the lock as a fast path and again under it, so concurrent callers
        // run initFromDatabase at most once.
        if (mInitDone) {
            return;
        }

        try {
            mBookshelfContext.lockBookshelfItem(getItemId());

            if (mInitDone || !mIsValid) {
                return;
            }

            // A false result leaves the item valid and uninitialized, so a later call retries; an
            // exception marks it invalid, and later calls then return at once.
            if (c != null && initFromDatabase(c)) {
                mInitDone = true;
                onInitDone();
            }
        } catch (Throwable e) {
            mIsValid = false;
            Debugger.get().printThrowable(LogLevel.ERROR,
                    "shelf", "item init exception!", e);
        } finally {
            mBookshelfContext.unlockBookshelfItem(getItemId());
        }
    }

    protected boolean isInitDone() {
        return mInitDone;
    }

    protected void onInitDone() {

    }

    protected abstract String getItemTableName();

    protected abstract boolean initFromDatabase(Cursor c) throws Exception;

    protected abstract void updateDatabase(ContentValues values) throws Exception;

    public abstract long getLastReadingDate();

    protected abstract void setItemName(String itemName);

    public abstract String getItemName();

    public abstract boolean isBook();

    public abstract boolean isCloudOnlyItem();

    protected File getCoverDir() {
        return mBookshelfContext.getCoverDir();
    }

    protected ManagedDatabase getBookshelfDb() {
        return mBookshelfContext.getBookshelfDb();
    }

    protected ManagedDatabase getBookCacheDb() {
        return mBookshelfContext.getBookCacheDb();
    }

    protected BookshelfItem getBookshelfItem(long itemId) {
        return mBookshelfContext.getBookshelfItem(itemId);
    }

    protected BookshelfContext getBookshelfContext() {
        return mBookshelfContext;
    }

    protected void markChanged(int changeFlag) {
        // Bits are only added here; a flush that does not throw clears them together.
        mChangeFlags |= changeFlag;
    }

    protected boolean anyChanged(int filter) {
        return checkAnyChanged(mChangeFlags, filter);
    }

    public static final boolean checkAnyChanged(int flag, int filter) {
        // E.g. flag 0x6 with filter CHANGE_FLAG_COMMON (0x2) gives true; flag 0x4 gives false.
        return (flag & filter) != 0;
    }


    /**
     * Holds either a parsed value or raw stored data; setting the value drops the raw data so it
     * is not parsed again over the newer value.
     */
    protected static class LazyField<V, R> extends Optional<V> {
        private R mRawData;

        @Override
        public void setValue(V value) {
            super.setValue(value);
            mRawData = null;
        }

        public boolean hasRawData() {
            // An empty string counts as no raw data, the same as null.
            if (mRawData instanceof String) {
                return !TextUtils.isEmpty((String) mRawData);
            } else {
                return (mRawData != null);
            }
        }

        public R getRawData() {
            return mRawData;
        }

        public void setRawData(R rawData) {
            mRawData = rawData;
        }
    }
}
