package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload of a local file into the user's cloud storage, and how far it got: the local file
 * (size, date, sha1 and block list), the target directory and name, the parent directory's id,
 * the upload id and KSS data the service handed out, what KSS confirmed for the commit, and the
 * cloud file once committed. Kept as JSON so an upload continues after a restart.
 */
public class CreateFileTaskItem extends MiCloudFileSystemTaskItem {
    private String mLocalFilePath;
    private String mCloudFileParentPath;
    private String mCloudFileName;
    private int mCloudFileType;
    private long mLocalFileSize;
    private long mLocalFileLastModifiedTime;
    private String mLocalFileSha1;
    private KssFileBlockInfos mFileBlockInfos;
    private String mCloudParentId;
    private MiCloudFileUploadData mFileUploadData;
    private KssFileCommitData mFileCommitData;
    private MiCloudItemInfo mCloudFileInfo;
    private long mUploadedLength;
    private JSONObject mExtensionData;
    private transient long mThisTimeUploadStart;
    private transient long mThisTimeUploadedBytes;

    public CreateFileTaskItem(String miAccountId, String namespace, String workId, String localFilePath,
                              String cloudFileParentPath, String cloudFileName, int cloudFileType) {
        super(miAccountId, namespace, workId, TASK_TYPE_CREATE_FILE, 0);
        mLocalFilePath = localFilePath;
        mCloudFileParentPath = cloudFileParentPath;
        mCloudFileName = cloudFileName;
        mCloudFileType = cloudFileType;
        mExtensionData = new JSONObject();
    }

    public CreateFileTaskItem(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected void parseTypeDetails(JSONObject json) throws JSONException {
        super.parseTypeDetails(json);
        mLocalFilePath = json.optString("local_file_path");
        mCloudFileParentPath = json.optString("cloud_parent_path");
        mCloudFileName = json.optString("cloud_file_name");
        mCloudFileType = json.optInt("cloud_file_type");
        mLocalFileSize = json.optLong("local_file_size");
        mLocalFileLastModifiedTime = json.optLong("local_file_modified");
        mLocalFileSha1 = json.has("local_file_sha1") ? json.optString("local_file_sha1") : null;
        mFileBlockInfos = json.has("block_infos") ? new KssFileBlockInfos(json.getJSONObject("block_infos")) : null;
        mCloudParentId = json.has("cloud_parent_id") ? json.optString("cloud_parent_id") : null;
        mFileUploadData = json.has("upload_data") ? new MiCloudFileUploadData(json.getJSONObject("upload_data")) : null;
        mFileCommitData = json.has("commit_data") ? new KssFileCommitData(json.getJSONObject("commit_data")) : null;
        mCloudFileInfo = json.has("cloud_file_info") ? new MiCloudItemInfo(json.getJSONObject("cloud_file_info")) : null;
        mUploadedLength = json.optLong("uploaded_length");
        JSONObject extension = json.optJSONObject("extension");
        mExtensionData = extension == null ? new JSONObject() : extension;
    }

    @Override
    protected void syncTypeDetails(JSONObject json) {
        super.syncTypeDetails(json);
        try {
            json.put("local_file_path", mLocalFilePath);
            json.put("cloud_parent_path", mCloudFileParentPath);
            json.put("cloud_file_name", mCloudFileName);
            json.put("cloud_file_type", mCloudFileType);
            json.put("local_file_size", mLocalFileSize);
            json.put("local_file_modified", mLocalFileLastModifiedTime);
            json.putOpt("local_file_sha1", mLocalFileSha1);
            json.putOpt("block_infos", mFileBlockInfos == null ? null : mFileBlockInfos.getData());
            json.putOpt("cloud_parent_id", mCloudParentId);
            json.putOpt("upload_data", mFileUploadData == null ? null : mFileUploadData.getData());
            json.putOpt("commit_data", mFileCommitData == null ? null : mFileCommitData.getData());
            json.putOpt("cloud_file_info", mCloudFileInfo == null ? null : mCloudFileInfo.getDataObject());
            json.put("uploaded_length", mUploadedLength);
            json.put("extension", mExtensionData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getLocalFilePath() {
        return mLocalFilePath;
    }

    public synchronized String getCloudFileParentPath() {
        return mCloudFileParentPath;
    }

    public synchronized String getCloudFileName() {
        return mCloudFileName;
    }

    public synchronized int getCloudFileType() {
        return mCloudFileType;
    }

    public synchronized long getLocalFileSize() {
        return mLocalFileSize;
    }

    public synchronized void setLocalFileSize(long size) {
        mLocalFileSize = size;
    }

    public synchronized long getLocalFileLastModifiedTime() {
        return mLocalFileLastModifiedTime;
    }

    public synchronized String getLocalFileSha1() {
        return mLocalFileSha1;
    }

    public synchronized KssFileBlockInfos getFileBlockInfos() {
        return mFileBlockInfos;
    }

    /**
     * Records what the local file is (or clears it with zeros and nulls).
     */
    public synchronized void initLocalFileInfo(long lastModifiedTime, long size, KssFileBlockInfos blockInfos, String sha1) {
        mLocalFileSize = size;
        mLocalFileLastModifiedTime = lastModifiedTime;
        mFileBlockInfos = blockInfos;
        mLocalFileSha1 = sha1;
    }

    public synchronized String getCloudParentId() {
        return mCloudParentId;
    }

    public synchronized void updateCloudParentId(String id) {
        mCloudParentId = id;
    }

    public synchronized MiCloudFileUploadData getFileUploadData() {
        return mFileUploadData;
    }

    public synchronized void updateFileUploadData(MiCloudFileUploadData data) {
        mFileUploadData = data;
    }

    public synchronized KssFileCommitData getFileCommitData() {
        return mFileCommitData;
    }

    public synchronized void updateFileCommitData(KssFileCommitData data) {
        mFileCommitData = data;
    }

    public synchronized MiCloudItemInfo getCloudFileInfo() {
        return mCloudFileInfo;
    }

    public synchronized void updateCloudFileInfo(MiCloudItemInfo info) {
        mCloudFileInfo = info;
    }

    public synchronized long getUploadedLength() {
        return mUploadedLength;
    }

    /**
     * The bytes uploaded so far, and how many of them this run sent (for the speed).
     */
    public synchronized void updateUploadedLength(long uploadedLength, long thisTimeBytes) {
        mUploadedLength = uploadedLength;
        mThisTimeUploadedBytes += thisTimeBytes;
    }

    public synchronized void startUploadFileToKss() {
        mThisTimeUploadStart = System.currentTimeMillis();
        mThisTimeUploadedBytes = 0;
    }

    public synchronized void resetThisTimeUploadingData() {
        mThisTimeUploadStart = 0;
        mThisTimeUploadedBytes = 0;
    }

    /**
     * Bytes per second of this run's upload, 0 while none is under way.
     */
    public synchronized long getUploadSpeed() {
        if (mThisTimeUploadStart <= 0) {
            return 0;
        }
        long elapsed = Math.max(1, System.currentTimeMillis() - mThisTimeUploadStart);
        return mThisTimeUploadedBytes * 1000 / elapsed;
    }

    /**
     * Data the task's owner keeps with it (for example the network choice of the upload).
     */
    public synchronized JSONObject getExtensionData() {
        return mExtensionData;
    }
}
