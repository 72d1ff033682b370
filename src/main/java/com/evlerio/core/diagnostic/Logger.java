package com.evlerio.core.diagnostic;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Writes log lines to the system log and, once a dump file is set, appends them to that file.
 */
public class Logger {
    private final Object mLock = new Object();
    private File mDumpFile = null;
    private Writer mDumpWriter = null;
    private boolean mDumpFailed = false;

    public Logger() {
    }

    /**
     * Lines from now on are also appended to this file (null stops it).
     */
    public void setDumpFile(File file) {
        synchronized (mLock) {
            closeDump();
            mDumpFile = file;
            mDumpFailed = false;
        }
    }

    public File getDumpFile() {
        synchronized (mLock) {
            return mDumpFile;
        }
    }

    /**
     * Logs a line; with arguments, the message is a format string for them.
     */
    public void printLine(LogLevel level, String tag, String format, Object... args) {
        String message = format;
        if (format != null && args != null && args.length > 0) {
            try {
                message = String.format(Locale.US, format, args);
            } catch (IllegalFormatException e) {
                StringBuilder sb = new StringBuilder(format);
                for (Object arg : args) {
                    sb.append(' ').append(arg);
                }
                message = sb.toString();
            }
        }
        write(level, tag, message);
    }

    public void printThrowable(LogLevel level, String tag, String message, Throwable throwable) {
        write(level, tag, (message == null ? "" : message) + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * Logs the message with the stack of the calling thread.
     */
    public void printStackTrace(LogLevel level, String tag, String message) {
        write(level, tag, (message == null ? "" : message) + "\n"
                + Log.getStackTraceString(new Throwable("stack trace")));
    }

    protected void write(LogLevel level, String tag, String message) {
        String safeTag = tag == null ? "" : tag;
        String safeMessage = message == null ? "null" : message;
        switch (level == null ? LogLevel.INFO : level) {
            case INFO:
                Log.i(safeTag, safeMessage);
                break;
            case EVENT:
                Log.d(safeTag, safeMessage);
                break;
            case WARNING:
                Log.w(safeTag, safeMessage);
                break;
            case ERROR:
                Log.e(safeTag, safeMessage);
                break;
            default:
                Log.wtf(safeTag, safeMessage);
                break;
        }
        dump(level, safeTag, safeMessage);
    }

    private void dump(LogLevel level, String tag, String message) {
        synchronized (mLock) {
            if (mDumpFile == null || mDumpFailed) {
                return;
            }
            try {
                if (mDumpWriter == null) {
                    File dir = mDumpFile.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    mDumpWriter = new OutputStreamWriter(new FileOutputStream(mDumpFile, true), "UTF-8");
                }
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                mDumpWriter.write(time + " " + level + "/" + tag + " [" + Thread.currentThread().getName() + "]: "
                        + message + "\n");
                mDumpWriter.flush();
            } catch (IOException e) {
                // An unwritable dump file is given up; the system log still gets the lines.
                mDumpFailed = true;
                closeDump();
            }
        }
    }

    private void closeDump() {
        if (mDumpWriter != null) {
            try {
                mDumpWriter.close();
            } catch (IOException e) {
                // nothing more to do
            }
            mDumpWriter = null;
        }
    }
}
