/*
 * Implements IAsyncWorkLogger around a core diagnostic Logger that this class creates and points
 * at the dump file passed to the constructor.
 */
package com.evlerio.reader.common.async.work;

import com.evlerio.core.diagnostic.Logger;

import java.io.File;

public class AsyncWorkLogger implements IAsyncWorkLogger {
    private static final boolean XMSF_LOGGER_ON = false;

    /**
     * Each instance owns a separate Logger, so two AsyncWorkLogger objects never share dump
     * settings.
     */
    private final Logger mLogger = new Logger();

    public AsyncWorkLogger(File dumpFile) {
        mLogger.setDumpFile(dumpFile);
    }

    @Override
    public void d(String tag, String msg) {
    }

    @Override
    public void e(String tag, String msg, Throwable cause) {
    }

    @Override
    public void e(String tag, String msg) {
    }

    public void dumpToFile() {
    }
}
