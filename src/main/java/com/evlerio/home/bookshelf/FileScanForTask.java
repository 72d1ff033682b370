/*
 * Scans the external Books and Download folders in the background for supported book files and
 * reports new or moved books plus removed ones. Each file is keyed by DkUtils.calcUniversalBookId
 * and compared with the path mirror stored in ShareStorage. mScanDirMap starts as a copy of the
 * mirror and collects current paths, while mDirMirror drops each key found at an unchanged path,
 * so its leftover keys are reported deleted. The rebuilt mirror is saved before onPostExecute
 * passes the result to the callback; a cancelled task reports an empty result with CANCELED.
 */
package com.evlerio.home.bookshelf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.PublicFunc;
import com.evlerio.common.ReaderUtils;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileUtils;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.kernel.DkUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FileScanForTask extends AsyncTask<String, Integer, FileScanForTask.FileScanResult> {
    private static final String TAG = "FileScanForTask";

    /**
     * May be null; both finishing paths check it before calling.
     */
    private FileScanTaskCallBack mCallBack = null;
    /**
     * Stays OTHER unless doInBackground sets it; onPostExecute reads it after the background work
     * ends.
     */
    private ErrorCode mErrorCode = ErrorCode.OTHER;

    private final String SYNC_SDCARD_BOOKS_ROOT_PATH = "Books";
    private final String SYNC_DOWNLOAD_ROOT_PATH = "Download";
    /**
     * The constructor creates both folders when missing, so building the task touches the file
     * system on the calling thread.
     */
    private final File mDownloadRoot, mScanRoot;
    private final ShareStorage mShelfPrefs;

    //当前扫描目录镜像
    private Map<String, String> mScanDirMap = new HashMap<>();
    //上次扫描目录镜像
    private Map<String, String> mDirMirror = new HashMap<>();

    public FileScanForTask(ShareStorage prefs, FileScanTaskCallBack cb) {
        super();
        this.mCallBack = cb;
        this.mShelfPrefs = prefs;
        File sdcardRoot = Environment.getExternalStorageDirectory();
        File scanRoot = new File(sdcardRoot, SYNC_SDCARD_BOOKS_ROOT_PATH);
        if (!scanRoot.exists()) {
            scanRoot.mkdir();
        }
        mScanRoot = scanRoot;

        File downloadRoot = new File(sdcardRoot, SYNC_DOWNLOAD_ROOT_PATH);
        if (!downloadRoot.exists()) {
            downloadRoot.mkdir();
        }
        mDownloadRoot = downloadRoot;

        // Loaded here, but doInBackground clears it and reloads it before scanning.
        mDirMirror = mShelfPrefs.getSDCardFilesMirror();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(FileScanResult fileScanResult) {
        super.onPostExecute(fileScanResult);
        if (this.mCallBack != null) {
            mCallBack.onFileScanTaskFinished(fileScanResult, mErrorCode);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (this.mCallBack != null) {
            // Cancellation reports a fresh, empty result rather than any partial scan.
            mCallBack.onFileScanTaskFinished(new FileScanResult(), ErrorCode.CANCELED);
        }
    }

    @Override
    protected FileScanResult doInBackground(String... voids) {
        FileScanResult fileScanResult = new FileScanResult();
        // Early exits return an empty result and leave the stored mirror untouched.
        if (mScanRoot == null || !mScanRoot.exists()) {
            mErrorCode = ErrorCode.FILENOTFOUND;
            return fileScanResult;
        }

        if (EInkUtils.isSDCardBusy()) {
            mErrorCode = ErrorCode.SDCARDBUSY;
            return fileScanResult;
        }

        // Hidden files are rejected; others pass when their upper-cased extension is a supported
        // format. doFileScan applies the filter only to files, so directories are always descended
        // into.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isHidden()) {
                    return false;
                }
                return ReaderUtils.checkSupportFormat(PublicFunc.getFileExt(file.getAbsolutePath()).toUpperCase(Locale.US));
            }
        };

        //扫描之前清空镜像
        mDirMirror.clear();

        //先重新获取一遍
        mDirMirror = mShelfPrefs.getSDCardFilesMirror();

        //为了更新存储文件的镜像列表，将之前获取的列表复制到到这里
        mScanDirMap.putAll(mDirMirror);

        //开始执行递归扫描
        doFileScan(mScanRoot, filter, fileScanResult);
        // Download is scanned after Books; when a book id appears in both, the later path replaces
        // the earlier one in mScanDirMap.
        doFileScan(mDownloadRoot, filter, fileScanResult);

        // keySet is a live view of mDirMirror, and it is copied into deleteFileIds straight away.
        Set<String> deleteFileKeySet = mDirMirror.keySet();
        fileScanResult.deleteFileIds.addAll(deleteFileKeySet);

        if (deleteFileKeySet.size() != 0) {
            Debugger.get().printLine(LogLevel.INFO, TAG, "delete books" + mDirMirror.toString());
        }

        mErrorCode = ErrorCode.OK;
        //这个镜像是前一次扫描之后的镜像 包括了修改后的路径 删除那些不存在的文件
        for (String key : fileScanResult.deleteFileIds) {
            // Dropping deleted ids here keeps them out of the mirror saved below.
            mScanDirMap.remove(key);
        }

        //将所有扫描到的镜像清单再检查一遍，把已经不存在的文件写入已删除列表
        Map<String, String> newFileScanMap = new HashMap<>();
        // Entries with a null path or a missing file are reported deleted and left out; the rest
        // form the new mirror.
        for (String key : mScanDirMap.keySet()) {
            String filePath = mScanDirMap.get(key);
            if (filePath == null) {
                fileScanResult.deleteFileIds.add(key);
                continue;
            }
            if (new File(filePath).exists()) {
                newFileScanMap.put(key, filePath);
            } else {
                fileScanResult.deleteFileIds.add(key);
            }
        }
        // Saved from the background thread before the result reaches the callback.
        mShelfPrefs.setSDCardFilesMirror(newFileScanMap);
        return fileScanResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    private void doFileScan(File root, FileFilter fileFilter, FileScanResult scanResult) {
        // Zero-length files are skipped before the filter is applied.
        if (root == null || !root.exists() || root.length() <= 0) return;
        if (root.isFile()) {
            boolean accepted = fileFilter.accept(root);
            if (accepted) {
                String rootPath = root.getAbsolutePath();
                // Each changeFiles entry has the form "bookId,absolutePath".
                String bookId = DkUtils.calcUniversalBookId(rootPath);
                // 调取缓存
                String mirror = mScanDirMap.get(bookId);
                //缓存为空则代表是新文件 放入changedfile 并且添加入缓存
                if (TextUtils.isEmpty(mirror)) {
                    scanResult.changeFiles.add(bookId + "," + rootPath);
                    mScanDirMap.put(bookId, rootPath);
                    return;
                }
                // For a moved file, e.g. mirror "/Books/a.epub" and new path "/Download/a.epub"
                // with the same id, the old copy is deleted if present, the media scanner is told,
                // any earlier change entry is removed, and the new path is recorded.
                if (!mirror.equals(rootPath)) {
                    File oldFile = new File(mirror);
                    if (oldFile.exists()) {
                        FileUtils.safeDelete(oldFile);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(oldFile));
                        DkHomeApp.get().getAttachContext().sendBroadcast(intent);
                        // 若有同名文件移动 则从数据库中删除后 重新加入数据库
                        scanResult.changeFiles.remove(bookId + "," + mirror);
                    }
                    scanResult.changeFiles.add(bookId + "," + rootPath);
                    mScanDirMap.put(bookId, rootPath);
                } else {
                    // An unchanged path removes the id from mDirMirror, so it will not be reported
                    // deleted.
                    mDirMirror.remove(bookId);
                }

            }

            return;
        }
        File[] files = root.listFiles();
        // listFiles returns null for an unreadable directory, which ends the recursion here.
        if (files == null || files.length == 0) return;

        for (File file : files) {
            doFileScan(file, fileFilter, scanResult);
        }
    }

    public interface FileScanTaskCallBack {
        public void onFileScanTaskFinished(FileScanResult result, ErrorCode errorCode);

    }

    public enum ErrorCode {
        OK,
        FILENOTFOUND,
        SDCARDBUSY,
        CANCELED,
        OTHER
    }

    /**
     * Inner class with package-private lists, read by the callback receiver in the same package.
     */
    public class FileScanResult {
        List<String> changeFiles = new LinkedList<>();
        List<String> deleteFileIds = new LinkedList<>();
    }
}
