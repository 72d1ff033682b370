package com.evlerio.reader.domain.downloadcenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a download-center task is for, kept with the task as JSON ("download_type" tells the
 * kind, the subclass adds its own fields).
 */
public abstract class DownloadInfo {
    public DownloadInfo() {
    }

    public DownloadInfo(JSONObject object) {
    }

    public abstract DownloadType getDownloadType();

    public abstract String getTitle();

    protected void fillJsonObject(JSONObject object) {
        try {
            object.put("download_type", getDownloadType().name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        fillJsonObject(object);
        return object;
    }

    /**
     * The info a stored JSON describes, or null when its kind is unknown.
     */
    public static DownloadInfo valueOf(JSONObject object) {
        if (object == null) {
            return null;
        }
        DownloadType type;
        try {
            type = DownloadType.valueOf(object.optString("download_type"));
        } catch (Exception e) {
            return null;
        }
        switch (type) {
            case FONT:
                return FontDownloadInfo.valueOf(object);
            case BOOK:
                return BookDownloadInfo.valueOf(object);
            default:
                return null;
        }
    }
}
