package com.evlerio.reader.domain.downloadcenter;

import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;

import org.json.JSONObject;

/**
 * A download-center task that fetches a shelf book: which shelf item it is for, the book's
 * facts for the notification and the lists.
 */
public class BookDownloadInfo extends DownloadInfo {
    public long mBookItemId = -1;
    public String mBookName = "";
    public String mAuthor = "";
    public String mCoverUri = "";
    public String mSummary = "";
    public String mOrderUuid = "";
    public String mBookUuid = "";
    public String mBookRevision = "";
    public MiCloudBookItemInfo mMiCloudBook = null;

    public BookDownloadInfo() {
    }

    public BookDownloadInfo(JSONObject object) {
        super(object);
        mBookItemId = object.optLong("book_item_id", -1);
        mBookName = object.optString("book_name");
        mAuthor = object.optString("author");
        mCoverUri = object.optString("cover_uri");
        mSummary = object.optString("summary");
        mOrderUuid = object.optString("order_uuid");
        mBookUuid = object.optString("book_uuid");
        mBookRevision = object.optString("book_revision");
        JSONObject miCloud = object.optJSONObject("micloud_book");
        if (miCloud != null) {
            mMiCloudBook = new MiCloudBookItemInfo(new MiCloudItemInfo(miCloud));
        }
    }

    public static BookDownloadInfo valueOf(JSONObject object) {
        try {
            if (DownloadType.valueOf(object.getString("download_type")) != DownloadType.BOOK) {
                return null;
            }
            return new BookDownloadInfo(object);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public DownloadType getDownloadType() {
        return DownloadType.BOOK;
    }

    @Override
    public String getTitle() {
        return mBookName;
    }

    @Override
    protected void fillJsonObject(JSONObject object) {
        super.fillJsonObject(object);
        try {
            object.put("book_item_id", mBookItemId);
            object.put("book_name", mBookName);
            object.put("author", mAuthor);
            object.put("cover_uri", mCoverUri);
            object.put("summary", mSummary);
            object.put("order_uuid", mOrderUuid);
            object.put("book_uuid", mBookUuid);
            object.put("book_revision", mBookRevision);
            if (mMiCloudBook != null) {
                object.put("micloud_book", mMiCloudBook.getFileInfo().getDataObject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
