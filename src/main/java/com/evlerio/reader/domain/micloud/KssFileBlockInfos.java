package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

import cn.sybedor.android.kss.upload.UploadFileInfo;

/**
 * A local file's KSS block list (sha1, size, md5 of each block), as the create-file request and
 * the KSS upload send it: {"kss": {"block_infos": [...]}}.
 */
public class KssFileBlockInfos {
    private final JSONObject mData;

    public KssFileBlockInfos(UploadFileInfo info) throws JSONException {
        JSONObject kss = new JSONObject();
        kss.put("block_infos", info.getBlockInfos());
        mData = new JSONObject();
        mData.put(StorageConstants.JSON_TAG_KSS, kss);
    }

    public KssFileBlockInfos(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }
}
