/*
 * Opens the list-cache database once, keeps it in a static field, and upgrades its schema before
 * returning it. The null check in open() is not synchronized itself;
 * BackupedListCachesDatabase.get calls it while holding its lock.
 */
package com.evlerio.reader.common.cache;

import android.net.Uri;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.ReaderEnv;

import java.io.File;

/**
 * 后备列表缓存的数据库帮助器。
 * <p>
 * 使用 {@link com.evlerio.reader.common.cache.BackupedListCachesDatabase} 访问数据库。
 * </p>
 */
public class BackupedListCachesDatabaseHelper {
    /**
     * 数据库文件名。
     */
    public static final String DB_FILE_NAME = "ImportantListCaches.db";

    /** 第一版数据库。 */
    private static final int DB_VERSION1 = 1;

    /** 最新版数据库。 */
    private static final int DB_LATEST_VERSION = DB_VERSION1;

    /** 后备列表缓存数据库。 */
    private static ManagedDatabase mDb;

    /**
     * 打开数据库。
     */
    public static ManagedDatabase open() {
        // 如果数据库没有被打开过，则打开。
        if (mDb == null) {
            // 创建文件，并且打开。
            File dbFile = new File(ReaderEnv.get().getDatabaseDirectory(), DB_FILE_NAME);
            // Both locations use the same file name and are passed as file URI strings.
            File dbFileExt = new File(ReaderEnv.get().getExternalFilesDirectory(), DB_FILE_NAME);
            mDb = new ManagedDatabase(Uri.fromFile(dbFile).toString(), Uri.fromFile(dbFileExt).toString());
            // 将数据库版本升级到最新版。
            upgradeDatabaseToLatestVersion(mDb);
        }
        return mDb;
    }

    /**
     * 将数据库升级到最新版。
     *
     * @param db 已经打开的数据库。
     */
    private static boolean upgradeDatabaseToLatestVersion(ManagedDatabase db) {
        // A database already at or above the latest version is left untouched. This method returns
        // true on every path that doesn't throw.
        if (db.getVersion() >= DB_LATEST_VERSION) {
            return true;
        }

        try {
            db.beginTransaction();

            // CHECKSTYLE:OFF
            for (int i = db.getVersion(); i < DB_LATEST_VERSION; i++) {
                // Case i upgrades from version i. With DB_LATEST_VERSION at 1, only case 0 runs,
                // and it sets the version to 1.
                switch (i) {
                    case 0: // 最初版本。
                        db.setVersion(DB_VERSION1);
                        break;
                    default:
                        break;
                }
            }
            // CHECKSTYLE:ON

            db.setTransactionSuccessful();
        } finally {
            // Ending the transaction in finally closes it even when the upgrade throws.
            db.endTransaction();
        }

        return true;
    }
}
