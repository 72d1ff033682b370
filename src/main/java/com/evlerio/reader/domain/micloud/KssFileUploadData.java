package com.evlerio.reader.domain.micloud;

import org.json.JSONObject;

/**
 * The KSS part of a create-file answer: where and how the blocks are to be uploaded.
 */
public class KssFileUploadData {
    private final JSONObject mData;

    public KssFileUploadData(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }
}
