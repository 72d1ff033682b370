package com.evlerio.reader;

import android.app.QueuedWork;

import java.lang.reflect.Field;

/**
 * What the next start of a process finds: the preference writes the system flushes when it stops a process's
 * components are on disk, and nothing of the old process is kept in memory (the preference files are read anew).
 */
final class ProcessRestart {
    private ProcessRestart() {
    }

    static void forgetMemory() throws Exception {
        QueuedWork.waitToFinish();
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }
}
