package com.evlerio.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.io.FileUtils;

import java.io.File;

/**
 * An SQLite database at a file URI. A second URI names a backup copy: when the database file is
 * missing but the backup exists, the backup is taken; after each successful transaction the
 * database is copied to the backup.
 */
public class ManagedDatabase {
    private final File mFile;
    private final File mBackupFile;
    private final SQLiteDatabase mDb;
    private boolean mTransactionSucceeded = false;

    public ManagedDatabase(String uri) {
        this(uri, null);
    }

    public ManagedDatabase(String uri, String backupUri) {
        mFile = new File(Uri.parse(uri).getPath());
        mBackupFile = TextUtils.isEmpty(backupUri) ? null : new File(Uri.parse(backupUri).getPath());
        File dir = mFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        if (!mFile.exists() && mBackupFile != null && mBackupFile.isFile()) {
            FileUtils.copyFile(mBackupFile, mFile);
        }
        mDb = SQLiteDatabase.openOrCreateDatabase(mFile, null);
    }

    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
        mTransactionSucceeded = false;
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
        mTransactionSucceeded = true;
    }

    public void endTransaction() {
        mDb.endTransaction();
        if (mTransactionSucceeded && !mDb.inTransaction()) {
            mTransactionSucceeded = false;
            backup();
        }
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return mDb.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void close() {
        mDb.close();
    }

    private void backup() {
        if (mBackupFile == null) {
            return;
        }
        File dir = mBackupFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return;
        }
        FileUtils.copyFile(mFile, mBackupFile);
    }
}
