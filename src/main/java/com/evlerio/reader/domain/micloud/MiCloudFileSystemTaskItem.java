/*
 * Work item for a cloud storage task that adds the target account id and namespace to the base
 * AsyncWorkItem and writes both into its JSON form. New items get them from the constructor. The
 * JSON constructor sets neither field itself; they are filled only when parseTypeDetails runs.
 */
package com.evlerio.reader.domain.micloud;

import com.evlerio.reader.common.async.work.AsyncWorkItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MiCloudFileSystemTaskItem extends AsyncWorkItem {
    /**
     * Values passed as nType to tell the kinds of storage task apart.
     */
    public static final int TASK_TYPE_CREATE_FILE = 0;
    public static final int TASK_TYPE_DOWNLOAD_FILE = 1;
    public static final int TASK_TYPE_DELETE_FILE = 2;
    public static final int TASK_TYPE_SYNC_DIRECTORY_STRUCT = 3;
    
    public static final String JSON_TAG_MI_ACCOUNT_ID = "storage_task_item_mi_account_id";
    public static final String JSON_TAG_NAMESPACE = "storage_task_item_namespace";
    
    private String mMiAccountId;
    private String mNamespace;
    
    public final String getMiAccountId() {
        return mMiAccountId;
    }
    
    public final String getNamespace() {
        return mNamespace;
    }
    
    public MiCloudFileSystemTaskItem(String miAccountId, String namespace, String workId, final int nType, final int nPriorityLevel) {
        super(workId, nType, nPriorityLevel);
        
        mMiAccountId = miAccountId;
        mNamespace = namespace;
    }
    
    public MiCloudFileSystemTaskItem(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
    
    @Override
    protected void parseTypeDetails(JSONObject jsonObject) throws JSONException {
        super.parseTypeDetails(jsonObject);
        // optString yields an empty string for a missing key, so an item parsed from JSON holds
        // empty strings rather than null.
        mMiAccountId = jsonObject.optString(JSON_TAG_MI_ACCOUNT_ID);
        mNamespace = jsonObject.optString(JSON_TAG_NAMESPACE);
    }
    
    @Override
    protected void syncTypeDetails(JSONObject jsonObject) {
        super.syncTypeDetails(jsonObject);
        
        // Errors are swallowed; with org.json, putting a null value removes the key, so a null
        // field is simply left out of the object.
        try {
            jsonObject.put(JSON_TAG_MI_ACCOUNT_ID, mMiAccountId);
            jsonObject.put(JSON_TAG_NAMESPACE, mNamespace);
        } catch (Exception e) {
        }
    }
}
