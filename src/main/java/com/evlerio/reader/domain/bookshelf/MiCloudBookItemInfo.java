package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.domain.micloud.MiCloudItemInfo;

/**
 * A book file in the user's cloud storage. Its id on the shelf (getBookIdAtCloud) is the cloud
 * file's id.
 */
public class MiCloudBookItemInfo {
    private final MiCloudItemInfo mFileInfo;

    public MiCloudBookItemInfo(MiCloudItemInfo fileInfo) {
        mFileInfo = fileInfo;
    }

    public MiCloudItemInfo getFileInfo() {
        return mFileInfo;
    }

    public String getBookIdAtCloud() {
        return mFileInfo.getId();
    }

    public String getName() {
        return mFileInfo.getName();
    }

    public long getSize() {
        return mFileInfo.getSize();
    }

    public long getCreateTime() {
        return mFileInfo.getCreateTime();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MiCloudBookItemInfo && ((MiCloudBookItemInfo) o).getBookIdAtCloud().equals(getBookIdAtCloud());
    }

    @Override
    public int hashCode() {
        return getBookIdAtCloud().hashCode();
    }
}
