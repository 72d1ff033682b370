/*
 * Wraps a download response JSON and parses its "kss" object into a KssFileDownloadData once, at
 * construction.
 */
package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

public class MiCloudFileDownloadData {
    private JSONObject mData;
    private KssFileDownloadData mKssFileDownloadData;

    public MiCloudFileDownloadData(JSONObject json) {
        mData = json;
        try {
            // If "kss" is missing or not an object, the exception is swallowed and
            // getKssFileDownloadData returns null.
            mKssFileDownloadData = new KssFileDownloadData(mData.getJSONObject("kss"));
        } catch (JSONException e) {
        }
    }

    public KssFileDownloadData getKssFileDownloadData() {
        return mKssFileDownloadData;
    }

    public JSONObject getData() {
        return mData;
    }
}
