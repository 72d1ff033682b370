package com.evlerio.reader.common.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.core.sys.DigestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * A database holding many list caches: a table of the caches (name, version, info) and one table
 * of items per cache (key, item JSON, core JSON and the cache's property columns).
 */
public class ListCachesDatabase {
    public static final String COLUMN_KEY = "__ITEM__KEY__";
    public static final String COLUMN_JSON = "__ITEM__JSON__";
    public static final String COLUMN_CORE = "__ITEM__CORE__";
    private static final String TABLE_CACHES = "list_caches";

    /**
     * Which items a query takes: a WHERE clause over the item table's columns with its bound
     * values.
     */
    public static class FilterOption {
        public final String mSelection;
        public final String[] mSelectionArgs;

        public FilterOption(String selection, String... selectionArgs) {
            mSelection = selection;
            mSelectionArgs = selectionArgs;
        }
    }

    /**
     * One ordering term: a column of the item table (or "rowid") and its direction.
     */
    public static class SortOption {
        public final String mColumn;
        public final boolean mAscending;

        public SortOption(String column, boolean ascending) {
            mColumn = column;
            mAscending = ascending;
        }
    }

    protected final ManagedDatabase mDb;
    private final HashMap<String, String> mTableNames = new HashMap<>();

    public ListCachesDatabase(ManagedDatabase db) {
        mDb = db;
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CACHES
                + " (name TEXT PRIMARY KEY, version INTEGER DEFAULT 0, info TEXT, table_name TEXT)");
    }

    public ManagedDatabase getDatabase() {
        return mDb;
    }

    /**
     * Makes the cache's tables if they don't exist, and adds property columns it lacks.
     */
    public synchronized void createListCache(String name, ListCache.PropertyDefinition[] properties) {
        final String table = tableOf(name);
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                .append(COLUMN_KEY).append(" TEXT PRIMARY KEY, ")
                .append(COLUMN_JSON).append(" TEXT, ")
                .append(COLUMN_CORE).append(" TEXT");
        if (properties != null) {
            for (ListCache.PropertyDefinition property : properties) {
                sql.append(", ").append(property.mName).append(' ').append(property.mType);
            }
        }
        sql.append(')');
        mDb.execSQL(sql.toString());
        if (properties != null && properties.length > 0) {
            final LinkedHashSet<String> columns = new LinkedHashSet<>();
            final Cursor cursor = mDb.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
            for (ListCache.PropertyDefinition property : properties) {
                if (!columns.contains(property.mName)) {
                    mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + property.mName + " " + property.mType);
                }
            }
        }
    }

    /**
     * The item table of the cache (its name made from the cache's name), registered on first use.
     */
    protected synchronized String tableOf(String name) {
        String table = mTableNames.get(name);
        if (table != null) {
            return table;
        }
        final Cursor cursor = mDb.rawQuery("SELECT table_name FROM " + TABLE_CACHES + " WHERE name = ?", new String[]{name});
        try {
            if (cursor.moveToFirst()) {
                table = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (TextUtils.isEmpty(table)) {
            table = "list_cache_" + DigestUtils.sum(name, "md5").toLowerCase(Locale.US);
            final ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("version", 0);
            values.put("table_name", table);
            mDb.insertWithOnConflict(TABLE_CACHES, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
            mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                    + COLUMN_JSON + " TEXT, " + COLUMN_CORE + " TEXT)");
        }
        mTableNames.put(name, table);
        return table;
    }

    // ---- version and info

    public synchronized int queryVersion(String name) {
        tableOf(name);
        final Cursor cursor = mDb.rawQuery("SELECT version FROM " + TABLE_CACHES + " WHERE name = ?", new String[]{name});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized void updateVersion(String name, int version) {
        tableOf(name);
        final ContentValues values = new ContentValues();
        values.put("version", version);
        mDb.update(TABLE_CACHES, values, "name = ?", new String[]{name});
    }

    public synchronized String queryInfo(String name) {
        tableOf(name);
        final Cursor cursor = mDb.rawQuery("SELECT info FROM " + TABLE_CACHES + " WHERE name = ?", new String[]{name});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized void updateInfo(String name, String info) {
        tableOf(name);
        final ContentValues values = new ContentValues();
        values.put("info", info);
        mDb.update(TABLE_CACHES, values, "name = ?", new String[]{name});
    }

    // ---- queries

    private static String orderBy(SortOption[] sortOptions) {
        if (sortOptions == null || sortOptions.length == 0) {
            return " ORDER BY rowid ASC";
        }
        final StringBuilder sb = new StringBuilder(" ORDER BY ");
        for (int i = 0; i < sortOptions.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(sortOptions[i].mColumn).append(sortOptions[i].mAscending ? " ASC" : " DESC");
        }
        return sb.toString();
    }

    private static String limit(ListCache.LimitOption limit) {
        if (limit == null) {
            return "";
        }
        return " LIMIT " + Math.max(0, limit.mCount) + " OFFSET " + Math.max(0, limit.mOffset);
    }

    private Cursor query(String name, String columns, FilterOption filter, SortOption[] sortOptions, ListCache.LimitOption limit) {
        final StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(tableOf(name));
        String[] args = null;
        if (filter != null && !TextUtils.isEmpty(filter.mSelection)) {
            sql.append(" WHERE ").append(filter.mSelection);
            args = filter.mSelectionArgs;
        }
        sql.append(orderBy(sortOptions)).append(limit(limit));
        return mDb.rawQuery(sql.toString(), args);
    }

    public synchronized Collection<String> queryItemIds(String name, FilterOption filter, SortOption[] sortOptions, ListCache.LimitOption limit) {
        final ArrayList<String> ids = new ArrayList<>();
        final Cursor cursor = query(name, COLUMN_KEY, filter, sortOptions, limit);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public synchronized Collection<ListCache.ListItemStoreEntry> queryItems(String name, FilterOption filter, SortOption[] sortOptions, ListCache.LimitOption limit) {
        return readEntries(query(name, COLUMN_KEY + ", " + COLUMN_JSON + ", " + COLUMN_CORE, filter, sortOptions, limit), true);
    }

    public synchronized Collection<ListCache.ListItemStoreEntry> queryCorePropertiesOfItems(String name, FilterOption filter, SortOption[] sortOptions, ListCache.LimitOption limit) {
        return readEntries(query(name, COLUMN_KEY + ", NULL, " + COLUMN_CORE, filter, sortOptions, limit), false);
    }

    private static ArrayList<ListCache.ListItemStoreEntry> readEntries(Cursor cursor, boolean withItem) {
        final ArrayList<ListCache.ListItemStoreEntry> entries = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                entries.add(new ListCache.ListItemStoreEntry(cursor.getString(0),
                        withItem ? cursor.getString(1) : null, cursor.getString(2), null));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * The ids of the count items that go first when the cache is over its limit: the last ones
     * in the store order (the oldest rows without one).
     */
    public synchronized Collection<String> queryCacheOutIds(String name, SortOption[] sortOptions, int count) {
        final SortOption[] reversed;
        if (sortOptions == null || sortOptions.length == 0) {
            reversed = new SortOption[]{new SortOption("rowid", true)};
        } else {
            reversed = new SortOption[sortOptions.length];
            for (int i = 0; i < sortOptions.length; ++i) {
                reversed[i] = new SortOption(sortOptions[i].mColumn, !sortOptions[i].mAscending);
            }
        }
        return queryItemIds(name, null, reversed, new ListCache.LimitOption(0, count));
    }

    public synchronized ListCache.ListItemStoreEntry queryItem(String name, String id) {
        final Cursor cursor = mDb.rawQuery("SELECT " + COLUMN_KEY + ", " + COLUMN_JSON + ", " + COLUMN_CORE
                + " FROM " + tableOf(name) + " WHERE " + COLUMN_KEY + " = ?", new String[]{id});
        final ArrayList<ListCache.ListItemStoreEntry> entries = readEntries(cursor, true);
        return entries.isEmpty() ? null : entries.get(0);
    }

    public synchronized Collection<String> queryExistedIds(String name, Collection<String> ids) {
        final ArrayList<String> existed = new ArrayList<>();
        final String table = tableOf(name);
        for (String id : ids) {
            final Cursor cursor = mDb.rawQuery("SELECT 1 FROM " + table + " WHERE " + COLUMN_KEY + " = ?", new String[]{id});
            try {
                if (cursor.moveToFirst()) {
                    existed.add(id);
                }
            } finally {
                cursor.close();
            }
        }
        return existed;
    }

    // ---- changes

    private static ContentValues valuesOf(ListCache.ListItemStoreEntry entry) {
        final ContentValues values = new ContentValues();
        if (entry.mPropertyValues != null) {
            values.putAll(entry.mPropertyValues);
        }
        values.put(COLUMN_KEY, entry.mId);
        values.put(COLUMN_JSON, entry.mItemJson);
        values.put(COLUMN_CORE, entry.mCoreJson);
        return values;
    }

    public synchronized void insertItems(String name, ArrayList<ListCache.ListItemStoreEntry> items) {
        final String table = tableOf(name);
        mDb.beginTransaction();
        try {
            for (ListCache.ListItemStoreEntry entry : items) {
                mDb.replace(table, null, valuesOf(entry));
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public synchronized void updateItems(String name, ArrayList<ListCache.ListItemStoreEntry> items) {
        final String table = tableOf(name);
        mDb.beginTransaction();
        try {
            for (ListCache.ListItemStoreEntry entry : items) {
                mDb.update(table, valuesOf(entry), COLUMN_KEY + " = ?", new String[]{entry.mId});
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public synchronized void deleteItems(String name, Collection<String> ids) {
        final String table = tableOf(name);
        mDb.beginTransaction();
        try {
            for (String id : ids) {
                mDb.delete(table, COLUMN_KEY + " = ?", new String[]{id});
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public synchronized void clearItems(String name) {
        mDb.delete(tableOf(name), null, null);
    }

    /**
     * Applies the changes in one transaction, in order.
     */
    public synchronized void executeBatchChanges(String name, ArrayList<ListCache.ListCacheStoreChange> changes) {
        final String table = tableOf(name);
        mDb.beginTransaction();
        try {
            for (ListCache.ListCacheStoreChange change : changes) {
                switch (change.mType) {
                    case INSERT:
                        mDb.replace(table, null, valuesOf(change.mEntry));
                        break;
                    case UPDATE:
                        mDb.update(table, valuesOf(change.mEntry), COLUMN_KEY + " = ?", new String[]{change.mEntry.mId});
                        break;
                    case DELETE:
                        mDb.delete(table, COLUMN_KEY + " = ?", new String[]{change.mId});
                        break;
                    case CLEAR:
                        mDb.delete(table, null, null);
                        break;
                    default:
                        break;
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
}
