package com.evlerio.reader.ui.bookshelf;

import android.content.Context;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.bookshelf.BookFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Walks storage roots on a worker thread looking for files the reader opens, grouped by the
 * directory that holds them. Hidden directories and Android's app-data tree are skipped, and the
 * walk stops at a depth of 8. Each directory with at least one book is reported as it is found
 * (on the worker thread); the end of the scan is reported once on the main thread.
 */
public class FileScanTask {
    private static final int MAX_DEPTH = 8;
    /**
     * Files below this size are not books (empty or truncated files).
     */
    private static final long MIN_FILE_SIZE = 16;

    public enum ErrorCode {
        OK,
        CANCELED,
        NO_STORAGE,
        FAILED
    }

    public interface FileScanTaskCallBack {
        void onFileDirScaned(ImportedDirInfo importedDir);

        void onFileScanTaskFinished(List<ImportedDirInfo> importedDirs, ErrorCode err);
    }

    private Context mContext;
    private FileScanTaskCallBack mCallBack;
    private File[] mRoots = new File[0];
    private volatile boolean mCanceled = false;
    private Thread mThread = null;

    public FileScanTask() {
    }

    public void init(Context context, FileScanTaskCallBack callBack, File... roots) {
        mContext = context;
        mCallBack = callBack;
        mRoots = roots == null ? new File[0] : roots;
    }

    public synchronized void execute() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, "file-scan");
        mThread.setDaemon(true);
        mThread.start();
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * True for a file name whose extension is a book format the reader opens itself or hands to
     * another app.
     */
    public static boolean isBookFile(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return false;
        }
        String ext = name.substring(dot + 1).toUpperCase(Locale.US);
        if (ext.equals(BookFormat.UNKNOWN.name()) || ext.equals(BookFormat.OTHER.name())) {
            return false;
        }
        return BookFormat.fromString(ext) != BookFormat.UNKNOWN;
    }

    private void scan() {
        final List<ImportedDirInfo> result = new ArrayList<>();
        ErrorCode code = ErrorCode.OK;
        try {
            Set<String> visited = new HashSet<>();
            boolean anyRoot = false;
            for (File root : mRoots) {
                if (root == null || !root.isDirectory()) {
                    continue;
                }
                anyRoot = true;
                scanDir(root, 0, visited, result);
                if (mCanceled) {
                    break;
                }
            }
            if (mCanceled) {
                code = ErrorCode.CANCELED;
            } else if (!anyRoot) {
                code = ErrorCode.NO_STORAGE;
            }
        } catch (Throwable t) {
            code = ErrorCode.FAILED;
        }
        final ErrorCode finalCode = code;
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onFileScanTaskFinished(result, finalCode);
                }
            }
        });
    }

    private void scanDir(File dir, int depth, Set<String> visited, List<ImportedDirInfo> result) {
        if (mCanceled || depth > MAX_DEPTH) {
            return;
        }
        String canonical;
        try {
            canonical = dir.getCanonicalPath();
        } catch (Exception e) {
            canonical = dir.getAbsolutePath();
        }
        if (!visited.add(canonical)) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        ImportedDirInfo dirInfo = null;
        List<File> subDirs = new ArrayList<>();
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                if (depth == 0 && name.equalsIgnoreCase("Android")) {
                    continue;
                }
                subDirs.add(child);
            } else if (child.length() >= MIN_FILE_SIZE && isBookFile(name)) {
                if (dirInfo == null) {
                    dirInfo = new ImportedDirInfo(dir.getAbsolutePath(), dir.getName(), 0);
                }
                dirInfo.addSubFileInfo(new ImportedFileInfo(child.getAbsolutePath(), name, child.length()));
            }
        }
        if (dirInfo != null) {
            result.add(dirInfo);
            if (mCallBack != null) {
                mCallBack.onFileDirScaned(dirInfo);
            }
        }
        Collections.sort(subDirs);
        for (File sub : subDirs) {
            scanDir(sub, depth + 1, visited, result);
            if (mCanceled) {
                return;
            }
        }
    }
}
