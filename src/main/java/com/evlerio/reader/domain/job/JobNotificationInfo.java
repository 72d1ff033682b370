package com.evlerio.reader.domain.job;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

/**
 * What a notification job posts: id, title, text, icon, default options (sound, vibration), time,
 * whether a tap dismisses it, and the activity intent a tap opens.
 */
public class JobNotificationInfo {
    public int mId = 0;
    public String mContentTitle = "";
    public String mContentText = "";
    public int mIconResId = android.R.drawable.stat_notify_more;
    public int mDefaultOptions = 0;
    public long mTime = 0;
    public boolean mAutoCancel = true;
    public Intent mIntent = new Intent();

    public JobNotificationInfo() {
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", mId);
        json.put("title", mContentTitle);
        json.put("text", mContentText);
        json.put("icon", mIconResId);
        json.put("defaults", mDefaultOptions);
        json.put("time", mTime);
        json.put("auto_cancel", mAutoCancel);
        json.put("intent", mIntent == null ? "" : mIntent.toUri(Intent.URI_INTENT_SCHEME));
        return json;
    }

    static JobNotificationInfo fromJson(JSONObject json) {
        JobNotificationInfo info = new JobNotificationInfo();
        info.mId = json.optInt("id");
        info.mContentTitle = json.optString("title");
        info.mContentText = json.optString("text");
        info.mIconResId = json.optInt("icon", info.mIconResId);
        info.mDefaultOptions = json.optInt("defaults");
        info.mTime = json.optLong("time");
        info.mAutoCancel = json.optBoolean("auto_cancel", true);
        String uri = json.optString("intent");
        if (uri.length() > 0) {
            try {
                info.mIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                info.mIntent = new Intent();
            }
        }
        return info;
    }
}
