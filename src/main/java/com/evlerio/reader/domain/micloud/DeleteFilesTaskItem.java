package com.evlerio.reader.domain.micloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A removal of files from the user's cloud storage: the files, whether they go for good (not to
 * the recycle bin), and which of them are gone already.
 */
public class DeleteFilesTaskItem extends MiCloudFileSystemTaskItem {
    private List<MiCloudItemInfo> mCloudFileInfos;
    private List<MiCloudItemInfo> mDeletedFileInfos;
    private boolean mPermanent;

    public DeleteFilesTaskItem(String miAccountId, String namespace, List<MiCloudItemInfo> files, boolean permanent, int priority) {
        super(miAccountId, namespace, null, TASK_TYPE_DELETE_FILE, priority);
        mCloudFileInfos = new ArrayList<MiCloudItemInfo>(files);
        mDeletedFileInfos = new ArrayList<MiCloudItemInfo>();
        mPermanent = permanent;
    }

    public DeleteFilesTaskItem(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected void parseTypeDetails(JSONObject json) throws JSONException {
        super.parseTypeDetails(json);
        mCloudFileInfos = parse(json.optJSONArray("files"));
        mDeletedFileInfos = parse(json.optJSONArray("deleted_files"));
        mPermanent = json.optBoolean("permanent");
    }

    private static List<MiCloudItemInfo> parse(JSONArray array) throws JSONException {
        List<MiCloudItemInfo> list = new ArrayList<MiCloudItemInfo>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(new MiCloudItemInfo(array.getJSONObject(i)));
            }
        }
        return list;
    }

    @Override
    protected void syncTypeDetails(JSONObject json) {
        super.syncTypeDetails(json);
        try {
            JSONArray files = new JSONArray();
            for (MiCloudItemInfo info : mCloudFileInfos) {
                files.put(info.getDataObject());
            }
            JSONArray deleted = new JSONArray();
            for (MiCloudItemInfo info : mDeletedFileInfos) {
                deleted.put(info.getDataObject());
            }
            json.put("files", files);
            json.put("deleted_files", deleted);
            json.put("permanent", mPermanent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized List<MiCloudItemInfo> getCloudFileInfos() {
        return mCloudFileInfos;
    }

    public synchronized List<MiCloudItemInfo> getDeletedFileInfos() {
        return new ArrayList<MiCloudItemInfo>(mDeletedFileInfos);
    }

    public synchronized boolean isPermanent() {
        return mPermanent;
    }

    public synchronized void markFileDeleted(MiCloudItemInfo info) {
        if (!mDeletedFileInfos.contains(info)) {
            mDeletedFileInfos.add(info);
        }
    }
}
