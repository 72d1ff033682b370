// Stand-in for the native layout kernel: DkTxtLib, the text-file library, served in Java.
package com.evlerio.kernel.txtlib;

import com.evlerio.kernel.DkNative;
import com.evlerio.kernel.DkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fonts and switches shared by all text books and hands out document handles.
 */
public class DkTxtLib extends DkNative {
    private final Map<String, String> mFonts = new HashMap<String, String>();
    private final Map<Long, String> mDocuments = new HashMap<Long, String>();
    private long mNextHandle = 1;
    private String mResPath = "";
    private String mDefaultFont = "";
    private String mBackupFont = "";
    private boolean mUseBookStyle = true;
    private boolean mChsToCht = false;

    public boolean initialize(String resPath) {
        mResPath = resPath == null ? "" : resPath;
        return true;
    }

    public synchronized void registerFont(String name, String path) {
        mFonts.put(name, path);
    }

    public synchronized void setDefaultFont(String name, int charset) {
        mDefaultFont = name == null ? "" : name;
    }

    public synchronized void setBackupFont(String name) {
        mBackupFont = name == null ? "" : name;
    }

    public synchronized void setUseBookStyle(boolean useBookStyle) {
        mUseBookStyle = useBookStyle;
    }

    public synchronized boolean getUseBookStyle() {
        return mUseBookStyle;
    }

    public synchronized void setChsToCht(boolean chsToCht) {
        mChsToCht = chsToCht;
    }

    public synchronized boolean getChsToCht() {
        return mChsToCht;
    }

    /**
     * Whether the registered font covers CJK text; the sample is only checked for CJK content.
     */
    public synchronized boolean charsInFont(String chars, String fontName) {
        String path = mFonts.containsKey(fontName) ? mFonts.get(fontName) : fontName;
        return DkUtils.isZhFont(path);
    }

    /**
     * A handle for the file, or 0 when it cannot be read.
     */
    public synchronized long openDocument(String path, String tempDir) {
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        long handle = mNextHandle++;
        mDocuments.put(handle, path);
        return handle;
    }

    public synchronized String getDocumentPath(long handle) {
        return mDocuments.get(handle);
    }

    public synchronized void closeDocument(long handle) {
        mDocuments.remove(handle);
    }
}
