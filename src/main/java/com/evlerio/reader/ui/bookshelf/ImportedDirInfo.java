/*
 * Directory entry in an import listing that keeps its child entries in insertion order alongside
 * its own path, name, size and status.
 */
package com.evlerio.reader.ui.bookshelf;

import java.util.LinkedList;
import java.util.List;

public class ImportedDirInfo extends ImportedFileInfo {

    private List<ImportedFileInfo> mSubInfos = new LinkedList<ImportedFileInfo>();

    public ImportedDirInfo() {
        super();
    }

    public ImportedDirInfo(ImportedFileInfo fileInfo) {
        // Copies path, name and size only; the source entry's status is not carried over.
        super(fileInfo.getPath(), fileInfo.getName(), fileInfo.getSize());
    }

    public ImportedDirInfo(String path, String name, long size) {
        super(path, name, size);
    }

    public void addSubFileInfo(ImportedFileInfo fileInfo) {
        mSubInfos.add(fileInfo);
    }

    public boolean contains(ImportedFileInfo fileInfo) {
        return mSubInfos.contains(fileInfo);
    }

    public int getSubFileCount() {
        return mSubInfos.size();
    }

    public List<ImportedFileInfo> getSubFileInfos() {
        // Returns the live list, so changes made through it alter this directory's children.
        return mSubInfos;
    }
}
