/*
 * A lazily created, process-wide wrapper around the database that the helper opens. It uses
 * double-checked locking, and the volatile field lets other threads see a fully built instance.
 */
package com.evlerio.reader.common.cache;

public class BackupedListCachesDatabase extends ListCachesDatabase {
    private static Object mLockObject = new Object();
    private static volatile BackupedListCachesDatabase mInstance = null;

    private BackupedListCachesDatabase() {
        super(BackupedListCachesDatabaseHelper.open());
    }

    public static BackupedListCachesDatabase get() {
        if (mInstance == null) {
            synchronized (mLockObject) {
                if (mInstance == null) {
                    mInstance = new BackupedListCachesDatabase();
                }
            }
        }
        return mInstance;
    }
}
