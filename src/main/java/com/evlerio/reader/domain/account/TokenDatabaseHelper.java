package com.evlerio.reader.domain.account;

import android.net.Uri;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.ReaderEnv;

import java.io.File;

/**
 * Opens the token database: one row of encrypted tokens per account id.
 */
public class TokenDatabaseHelper {
    public static final String DB_FILE_NAME = "AccountTokens.db";
    public static final String TABLE_TOKENS = "tokens";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_TOKENS = "tokens";

    private static final int DB_VERSION1 = 1;
    private static final int DB_LATEST_VERSION = DB_VERSION1;

    private static ManagedDatabase mDb;

    public static synchronized ManagedDatabase open() {
        if (mDb == null) {
            File dbFile = new File(ReaderEnv.get().getDatabaseDirectory(), DB_FILE_NAME);
            File dbFileExt = new File(ReaderEnv.get().getExternalFilesDirectory(), DB_FILE_NAME);
            mDb = new ManagedDatabase(Uri.fromFile(dbFile).toString(), Uri.fromFile(dbFileExt).toString());
            upgradeDatabaseToLatestVersion(mDb);
        }
        return mDb;
    }

    private static void upgradeDatabaseToLatestVersion(ManagedDatabase db) {
        if (db.getVersion() >= DB_LATEST_VERSION) {
            return;
        }
        try {
            db.beginTransaction();
            for (int i = db.getVersion(); i < DB_LATEST_VERSION; i++) {
                switch (i) {
                    case 0:
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TOKENS + " ("
                                + COLUMN_ACCOUNT_ID + " INTEGER PRIMARY KEY, "
                                + COLUMN_TOKENS + " TEXT)");
                        db.setVersion(DB_VERSION1);
                        break;
                    default:
                        break;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
