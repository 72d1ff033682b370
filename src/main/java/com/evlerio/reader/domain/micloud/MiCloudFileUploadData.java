/*
 * Wraps an upload response object, reading its upload_id and the nested kss object, which becomes
 * KssFileUploadData.
 */
package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

public class MiCloudFileUploadData {
    private JSONObject mData;
    private String mUploadId;
    private KssFileUploadData mKssFileUploadData;
    
    public MiCloudFileUploadData(JSONObject jsonObject) {
        mData = jsonObject;
        // Keys are read in order, so a missing upload_id leaves both fields null, while a missing
        // kss object leaves only the KSS data null; the exception is swallowed.
        try {
            mUploadId = mData.getString("upload_id");
            mKssFileUploadData = new KssFileUploadData(mData.getJSONObject(StorageConstants.JSON_TAG_KSS));
        } catch (JSONException e) {
        }
    }
    
    public String getUploadId() {
        return mUploadId;
    }
    
    public KssFileUploadData getKssFileUploadData() {
        return mKssFileUploadData;
    }
    
    public JSONObject getData() {
        return mData;
    }
}
