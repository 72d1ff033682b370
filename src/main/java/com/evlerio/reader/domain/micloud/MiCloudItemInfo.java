package com.evlerio.reader.domain.micloud;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file or directory of the user's cloud storage as the cloud file service describes it. It
 * wraps that JSON object (id, name, path, size, type "file" or "directory", sha1, create and
 * modify times in milliseconds) and keeps it for storing again.
 */
public class MiCloudItemInfo {
    private final JSONObject mData;

    public MiCloudItemInfo(JSONObject data) {
        mData = data == null ? new JSONObject() : data;
    }

    public static MiCloudItemInfo newItem(String id, String name, String path, long size, boolean isFile,
                                          String sha1, long createTime, long modifyTime) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("path", path);
            json.put("size", size);
            json.put("type", isFile ? "file" : "directory");
            json.put("sha1", sha1 == null ? "" : sha1);
            json.put("create_time", createTime);
            json.put("modify_time", modifyTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new MiCloudItemInfo(json);
    }

    public JSONObject getDataObject() {
        return mData;
    }

    public String getId() {
        return mData.optString("id", "");
    }

    public String getName() {
        String name = mData.optString("name", "");
        if (TextUtils.isEmpty(name)) {
            String path = getPath();
            int slash = path.lastIndexOf('/');
            name = slash < 0 ? path : path.substring(slash + 1);
        }
        return name;
    }

    public String getPath() {
        return mData.optString("path", "");
    }

    /**
     * The directory part of the path ("/" for a top-level item).
     */
    public String getParentPath() {
        String path = getPath();
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    public long getSize() {
        return mData.optLong("size", 0);
    }

    public String getSha1() {
        return mData.optString("sha1", "");
    }

    public long getCreateTime() {
        return mData.optLong("create_time", 0);
    }

    public long getModifyTime() {
        return mData.optLong("modify_time", 0);
    }

    public boolean isFile() {
        return "file".equals(mData.optString("type", "file"));
    }

    public boolean isDirectory() {
        return !isFile();
    }

    /**
     * True once this directory's children were listed from the cloud.
     */
    public boolean isFilesOfThisDirectoryRefreshed() {
        return mData.optBoolean("children_refreshed", false);
    }

    public void markFilesOfThisDirectoryRefreshed() {
        try {
            mData.put("children_refreshed", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MiCloudItemInfo && TextUtils.equals(((MiCloudItemInfo) o).getId(), getId())
                && TextUtils.equals(((MiCloudItemInfo) o).getPath(), getPath());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
