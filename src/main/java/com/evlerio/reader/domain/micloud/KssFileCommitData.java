package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

import cn.sybedor.android.kss.upload.KssUploadInfo;

/**
 * What KSS confirmed after an upload (the commit metas of the stored blocks), sent with the
 * commit-file request.
 */
public class KssFileCommitData {
    private final JSONObject mData;

    public KssFileCommitData(JSONObject data) {
        mData = data;
    }

    public static KssFileCommitData createFromKssUploadInfo(KssUploadInfo info) {
        JSONObject data = new JSONObject();
        try {
            JSONObject kss = new JSONObject();
            kss.put("file_meta", info.getFileMeta());
            kss.put("commit_metas", info.getCommitMetas());
            data.put(StorageConstants.JSON_TAG_KSS, kss);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new KssFileCommitData(data);
    }

    public JSONObject getData() {
        return mData;
    }
}
