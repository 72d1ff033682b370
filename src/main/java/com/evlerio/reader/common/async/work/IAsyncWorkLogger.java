package com.evlerio.reader.common.async.work;

/**
 * Where the background jobs write their log.
 */
public interface IAsyncWorkLogger {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable cause);
}
