package com.evlerio.reader.domain.bookshelf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book's place on the user's cloud shelf: its source type and id at the cloud, the category it
 * is in, whether it was removed (status 1) and the times the cloud and this device last changed
 * it, with a pending local operation (1 add or move, 2 remove) not yet sent.
 */
public class CloudBookshelfItem implements Cloneable {
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_DELETED = 1;

    public int mBookSourceType;
    public String mBookIdAtCloud;
    public String mBookCategory;
    public int mStatus = STATUS_NORMAL;
    public long mLatestCloudModifiedTime = 0;
    public long mLatestClientModifiedTime = 0;
    public boolean mIsLocalDirty = false;
    public int mLocalOperationType = 0;
    public long mLocalOperationTime = 0;

    public CloudBookshelfItem(int bookSourceType, String bookIdAtCloud, String bookCategory) {
        mBookSourceType = bookSourceType;
        mBookIdAtCloud = bookIdAtCloud;
        mBookCategory = bookCategory == null ? "" : bookCategory;
    }

    public CloudBookshelfItem(JSONObject json) {
        mBookSourceType = json.optInt("book_source_type", -1);
        mBookIdAtCloud = json.optString("book_id", "");
        mBookCategory = json.optString("category", "");
        mStatus = json.optInt("status", STATUS_NORMAL);
        mLatestCloudModifiedTime = json.optLong("cloud_modified_time", 0);
        mLatestClientModifiedTime = json.optLong("client_modified_time", 0);
        mIsLocalDirty = json.optBoolean("local_dirty", false);
        mLocalOperationType = json.optInt("local_operation_type", 0);
        mLocalOperationTime = json.optLong("local_operation_time", 0);
    }

    public boolean isDeleted() {
        return mStatus == STATUS_DELETED;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("book_source_type", mBookSourceType);
            json.put("book_id", mBookIdAtCloud);
            json.put("category", mBookCategory);
            json.put("status", mStatus);
            json.put("cloud_modified_time", mLatestCloudModifiedTime);
            json.put("client_modified_time", mLatestClientModifiedTime);
            json.put("local_dirty", mIsLocalDirty);
            json.put("local_operation_type", mLocalOperationType);
            json.put("local_operation_time", mLocalOperationTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public CloudBookshelfItem clone() {
        try {
            return (CloudBookshelfItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
