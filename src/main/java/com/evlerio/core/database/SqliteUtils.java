package com.evlerio.core.database;

import android.database.Cursor;

/**
 * Reads cursor columns, answering a default for a missing column or a null value.
 */
public class SqliteUtils {
    private SqliteUtils() {
    }

    public static String getString(Cursor cursor, int column) {
        return getString(cursor, column, "");
    }

    public static String getString(Cursor cursor, int column, String defaultValue) {
        if (column < 0 || cursor.isNull(column)) {
            return defaultValue;
        }
        return cursor.getString(column);
    }

    public static int getInt(Cursor cursor, int column) {
        return getInt(cursor, column, 0);
    }

    public static int getInt(Cursor cursor, int column, int defaultValue) {
        if (column < 0 || cursor.isNull(column)) {
            return defaultValue;
        }
        return cursor.getInt(column);
    }

    public static long getLong(Cursor cursor, int column) {
        if (column < 0 || cursor.isNull(column)) {
            return 0;
        }
        return cursor.getLong(column);
    }
}
