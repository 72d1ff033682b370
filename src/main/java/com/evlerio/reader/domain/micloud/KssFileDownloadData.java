package com.evlerio.reader.domain.micloud;

import org.json.JSONObject;

/**
 * The KSS part of a download answer: which stored blocks make up the file.
 */
public class KssFileDownloadData {
    private final JSONObject mData;

    public KssFileDownloadData(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }
}
