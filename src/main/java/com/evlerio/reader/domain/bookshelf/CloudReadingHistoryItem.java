package com.evlerio.reader.domain.bookshelf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book of the user's cloud read history: its source type and id at the cloud, when it was last
 * read, whether it was removed from the history, and a local change not yet sent (1 read, 2
 * removed).
 */
public class CloudReadingHistoryItem implements Cloneable {
    public int mBookSourceType;
    public String mBookIdAtCloud;
    public long mLastestReadingTime = 0;
    public boolean mIsDeleted = false;
    public boolean mIsLocalDirty = false;
    public int mLocalOperationType = 0;
    public long mLocalOperationTime = 0;

    public CloudReadingHistoryItem(int bookSourceType, String bookIdAtCloud) {
        mBookSourceType = bookSourceType;
        mBookIdAtCloud = bookIdAtCloud;
    }

    public CloudReadingHistoryItem(JSONObject json) {
        mBookSourceType = json.optInt("book_source_type", -1);
        mBookIdAtCloud = json.optString("book_id", "");
        mLastestReadingTime = json.optLong("reading_time", 0);
        mIsDeleted = json.optBoolean("deleted", false);
        mIsLocalDirty = json.optBoolean("local_dirty", false);
        mLocalOperationType = json.optInt("local_operation_type", 0);
        mLocalOperationTime = json.optLong("local_operation_time", 0);
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("book_source_type", mBookSourceType);
            json.put("book_id", mBookIdAtCloud);
            json.put("reading_time", mLastestReadingTime);
            json.put("deleted", mIsDeleted);
            json.put("local_dirty", mIsLocalDirty);
            json.put("local_operation_type", mLocalOperationType);
            json.put("local_operation_time", mLocalOperationTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public CloudReadingHistoryItem clone() {
        try {
            return (CloudReadingHistoryItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
