package com.evlerio.reader.domain.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the reader stopped in a book, with the time it was recorded (milliseconds).
 */
public class DkCloudReadingProgress {
    private final DkCloudRefPos mStartPos;
    private final long mUpdateTime;

    public DkCloudReadingProgress(DkCloudRefPos startPos) {
        this(startPos, System.currentTimeMillis());
    }

    public DkCloudReadingProgress(DkCloudRefPos startPos, long updateTime) {
        mStartPos = startPos;
        mUpdateTime = updateTime;
    }

    public DkCloudRefPos getStartPos() {
        return mStartPos;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (mStartPos != null) {
            json.put("RefPos", mStartPos.toJson());
        }
        json.put("UpdateTime", mUpdateTime / 1000L);
        return json;
    }
}
