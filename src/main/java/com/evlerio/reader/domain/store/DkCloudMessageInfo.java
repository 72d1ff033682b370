package com.evlerio.reader.domain.store;

import org.json.JSONObject;

/**
 * A pushed message: title, text, what a tap does (mActionType 1 = open the url in mActionParams)
 * and when it expires (seconds; 0 = never).
 */
public class DkCloudMessageInfo {
    public String mTitle = "";
    public String mContent = "";
    public int mActionType = 0;
    public String mActionParams = "";
    public long mEndTime = 0;

    public DkCloudMessageInfo() {
    }

    public static DkCloudMessageInfo fromJson(JSONObject json) {
        DkCloudMessageInfo info = new DkCloudMessageInfo();
        if (json == null) {
            return info;
        }
        info.mTitle = json.optString("title");
        info.mContent = json.optString("content", json.optString("description"));
        info.mActionType = json.optInt("action_type", json.optInt("type"));
        info.mActionParams = json.optString("action_params", json.optString("url"));
        info.mEndTime = json.optLong("end_time");
        return info;
    }
}
