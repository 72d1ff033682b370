package com.evlerio.reader.domain.downloadcenter;

import android.text.TextUtils;

import com.evlerio.reader.ui.general.FileTransferPrompter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a download-center task is for, kept with the task as JSON ("download_type" tells the
 * kind, the subclass adds its own fields).
 */
public abstract class DownloadInfo {
    /**
     * What the user chose about downloading over a data plan when the task started: NoTransfer
     * keeps the task to Wi-Fi.
     */
    public FileTransferPrompter.FlowChargingTransferChoice mTransferChoiceAtDataPlan = FileTransferPrompter.FlowChargingTransferChoice.Default;

    public DownloadInfo() {
    }

    public DownloadInfo(JSONObject object) {
        String choice = object.optString("transfer_choice");
        if (!TextUtils.isEmpty(choice)) {
            try {
                mTransferChoiceAtDataPlan = FileTransferPrompter.FlowChargingTransferChoice.valueOf(choice);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True when the task may only run on Wi-Fi.
     */
    public boolean isWifiOnly() {
        return mTransferChoiceAtDataPlan == FileTransferPrompter.FlowChargingTransferChoice.NoTransfer;
    }

    public abstract DownloadType getDownloadType();

    public abstract String getTitle();

    protected void fillJsonObject(JSONObject object) {
        try {
            object.put("download_type", getDownloadType().name());
            object.put("transfer_choice", mTransferChoiceAtDataPlan.name());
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
