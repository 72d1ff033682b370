package com.evlerio.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects kept by key in an SQLite file (serialized). Writes may be batched in a transaction.
 */
public class Archive {
    private static final String TABLE = "records";
    private final SQLiteDatabase mDb;

    public Archive(String uri) {
        File file = new File(Uri.parse(uri).getPath());
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, value BLOB)");
    }

    public synchronized List<String> listRecords() {
        ArrayList<String> keys = new ArrayList<String>();
        Cursor cursor = mDb.rawQuery("SELECT key FROM " + TABLE, null);
        try {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keys;
    }

    /**
     * The object stored under the key, or null.
     */
    public synchronized Object readObject(String key) {
        Cursor cursor = mDb.rawQuery("SELECT value FROM " + TABLE + " WHERE key = ?", new String[]{key});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            byte[] data = cursor.getBlob(0);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the object (it must be serializable) under the key; true on success.
     */
    public synchronized boolean writeObject(String key, Object value) {
        if (!(value instanceof Serializable)) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", bytes.toByteArray());
            return mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean eraseRecord(String key) {
        return mDb.delete(TABLE, "key = ?", new String[]{key}) > 0;
    }

    public synchronized void beginBatchWrite() {
        mDb.beginTransaction();
    }

    public synchronized void setBatchWriteSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /**
     * Ends the batch: committed when marked successful, else rolled back.
     */
    public synchronized void endBatchWriteNow() {
        mDb.endTransaction();
    }
}
