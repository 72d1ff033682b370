package com.evlerio.reader.ui.personal;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * One row of the cloud-files list: either a file in the cloud storage (a MiCloudBookItemInfo,
 * maybe with its book on the shelf) or a local file being uploaded (a CreateFileTaskItem).
 */
public class CustomCloudItem {

    public enum CloudItemStatus {
        /** In the cloud only. */
        CLOUD_ONLY,
        /** On the shelf as a cloud-only book, not downloaded. */
        CLOUD_BOOKSHELF,
        /** Being downloaded. */
        CLOUD_DOWNLOADING,
        /** Downloaded and readable. */
        CLOUD_DOWNLOADED,
        /** A local file being uploaded. */
        LOCAL_UPLOADING,
        /** A download was asked for and has not started yet. */
        CONNECTING_SERVER
    }

    private final MiCloudBookItemInfo mCloudInfo;
    private final CreateFileTaskItem mUploadItem;
    private Book mLocalBook;
    private boolean mPrepareForDownload = false;

    public CustomCloudItem(MiCloudBookItemInfo cloudInfo) {
        mCloudInfo = cloudInfo;
        mUploadItem = null;
        Bookshelf bookshelf = Bookshelf.get();
        mLocalBook = bookshelf == null ? null : bookshelf.findBookByMiCloudInfo(cloudInfo);
    }

    public CustomCloudItem(CreateFileTaskItem uploadItem) {
        mCloudInfo = null;
        mUploadItem = uploadItem;
        mLocalBook = null;
    }

    /**
     * The MiCloudBookItemInfo of a cloud file, or the CreateFileTaskItem of an upload.
     */
    public Object getData() {
        return mCloudInfo != null ? mCloudInfo : mUploadItem;
    }

    public boolean isRemoteCloudItem() {
        return mCloudInfo != null;
    }

    public String getItemName() {
        if (mCloudInfo != null) {
            return mCloudInfo.getName();
        }
        return new File(mUploadItem.getLocalFilePath()).getName();
    }

    public long getItemSize() {
        return mCloudInfo != null ? mCloudInfo.getSize() : mUploadItem.getLocalFileSize();
    }

    public long getItemCreateTime() {
        return mCloudInfo != null ? mCloudInfo.getCreateTime() : mUploadItem.getLocalFileLastModifiedTime();
    }

    /**
     * Orders by creation time, newest first.
     */
    public int compareByTime(CustomCloudItem other) {
        return Long.compare(other.getItemCreateTime(), getItemCreateTime());
    }

    public Book getLocalBook() {
        return mLocalBook;
    }

    public void setLocalBook(Book book) {
        mLocalBook = book;
    }

    public void setPrepareForDownload(boolean prepare) {
        mPrepareForDownload = prepare;
    }

    public CloudItemStatus getCloudItemStatus() {
        if (mCloudInfo == null) {
            return CloudItemStatus.LOCAL_UPLOADING;
        }
        if (mLocalBook == null) {
            return mPrepareForDownload ? CloudItemStatus.CONNECTING_SERVER : CloudItemStatus.CLOUD_ONLY;
        }
        BookState state = mLocalBook.getBookState();
        if (state == BookState.CLOUD_ONLY) {
            return mPrepareForDownload ? CloudItemStatus.CONNECTING_SERVER : CloudItemStatus.CLOUD_BOOKSHELF;
        }
        if (state == BookState.DOWNLOADING) {
            mPrepareForDownload = false;
            return CloudItemStatus.CLOUD_DOWNLOADING;
        }
        mPrepareForDownload = false;
        return CloudItemStatus.CLOUD_DOWNLOADED;
    }

    /**
     * Upload progress as a fraction from 0 to 1 (0 for a cloud file).
     */
    public float getSchedule() {
        if (mUploadItem == null) {
            return 0f;
        }
        long size = mUploadItem.getLocalFileSize();
        if (size <= 0) {
            return 0f;
        }
        return Math.min(1f, mUploadItem.getUploadedLength() / (float) size);
    }

    /**
     * The items left after dropping the cloud files in infos.
     */
    public static List<CustomCloudItem> filterMiCloudItemInfos(List<CustomCloudItem> items, List<MiCloudItemInfo> infos) {
        List<CustomCloudItem> result = new LinkedList<>();
        for (CustomCloudItem item : items) {
            boolean removed = false;
            if (item.isRemoteCloudItem() && infos != null) {
                for (MiCloudItemInfo info : infos) {
                    if (info != null && info.getId() != null && info.getId().equals(item.mCloudInfo.getBookIdAtCloud())) {
                        removed = true;
                        break;
                    }
                }
            }
            if (!removed) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The items left after dropping the uploads in taskItems.
     */
    public static List<CustomCloudItem> filterCreateFileTaskItems(List<CustomCloudItem> items, List<CreateFileTaskItem> taskItems) {
        List<CustomCloudItem> result = new LinkedList<>();
        for (CustomCloudItem item : items) {
            if (!item.isRemoteCloudItem() && taskItems != null && taskItems.contains(item.mUploadItem)) {
                continue;
            }
            result.add(item);
        }
        return result;
    }
}
