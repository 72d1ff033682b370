/*
 * Holds one file's path, name and size for import, plus a mutable status tracking whether it is
 * unselected, selected or already imported.
 */
package com.evlerio.reader.ui.bookshelf;

public class ImportedFileInfo {

    private String mPath;
    private String mName;
    private long mSize;
    /**
     * Stays null until setStatus is called; neither constructor sets it.
     */
    private FileStatus mStatus;

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }

    public FileStatus getStatus() {
        return mStatus;
    }

    public void setStatus(FileStatus status) {
        this.mStatus = status;
    }

    public ImportedFileInfo() {

    }

    public ImportedFileInfo(String path, String name, long size) {
        this.mPath = path;
        this.mName = name;
        this.mSize = size;
    }

    public static enum FileStatus {
        UNSELECTED, SELECTED, IMPORTED
    }
}
