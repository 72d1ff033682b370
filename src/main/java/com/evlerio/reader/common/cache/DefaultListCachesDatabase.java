package com.evlerio.reader.common.cache;

import android.net.Uri;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.reader.ReaderEnv;

import java.io.File;

/**
 * The list caches database of the caches that can be rebuilt from the server (no backup copy).
 */
public class DefaultListCachesDatabase extends ListCachesDatabase {
    public static final String DB_FILE_NAME = "ListCaches.db";
    private static final Object sLock = new Object();
    private static volatile DefaultListCachesDatabase sInstance = null;

    private DefaultListCachesDatabase(ManagedDatabase db) {
        super(db);
    }

    public static DefaultListCachesDatabase get() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    final File file = new File(ReaderEnv.get().getDatabaseDirectory(), DB_FILE_NAME);
                    sInstance = new DefaultListCachesDatabase(new ManagedDatabase(Uri.fromFile(file).toString()));
                }
            }
        }
        return sInstance;
    }
}
