/*
 * Holds total, available and namespace-used byte counts, read from and written to JSON under the
 * keys total, available and ns_used.
 */
package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

public class MiCloudQuota implements Cloneable{
    public long mTotalBytes = 0;
    public long mAvailableBytes = 0;
    public long mNamespaceUsedBytes = 0;
    
    public MiCloudQuota() {
    }
    
    /**
     * optLong yields 0 for a missing or non-numeric key, the same value the field defaults hold.
     */
    public MiCloudQuota(JSONObject jsonObject) {
        mTotalBytes = jsonObject.optLong("total");
        mAvailableBytes = jsonObject.optLong("available");
        mNamespaceUsedBytes = jsonObject.optLong("ns_used");
    }
    
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("total", mTotalBytes);
            jsonObject.put("available", mAvailableBytes);
            jsonObject.put("ns_used", mNamespaceUsedBytes);
        } catch (JSONException e) {
        }
        return jsonObject;
    }
    
    @Override
    public MiCloudQuota clone() {
        try {
            return (MiCloudQuota) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }
}
