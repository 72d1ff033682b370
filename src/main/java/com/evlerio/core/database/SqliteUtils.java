package com.evlerio.core.database;

import android.database.Cursor;

/**
 * Reads cursor columns, answering a default for a missing column or a null value.
 */
public class SqliteUtils {
    private SqliteUtils() {
    }

    public static String getString(Cursor cursor, int column) {
        if (column < 0 || cursor.isNull(column)) {
            return "";
        }
        return cursor.getString(column);
    }

    public static int getInt(Cursor cursor, int column) {
        if (column < 0 || cursor.isNull(column)) {
            return 0;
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
