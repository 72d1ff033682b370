package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A download of a file of the user's cloud storage to a local path, and how far it got: the cloud
 * file (id and info), the download data the service handed out, the bytes received and whether
 * the file arrived. Kept as JSON so a download continues after a restart. (No field initializers:
 * the JSON constructor fills the fields from the base constructor.)
 */
public class DownloadFileTaskItem extends MiCloudFileSystemTaskItem {
    private String mLocalFilePath;
    private String mLocalDownloadTempFilePath;
    private String mCloudFileId;
    private MiCloudItemInfo mCloudFileInfo;
    private MiCloudFileDownloadData mFileDownloadData;
    private long mDownloadedLength;
    private boolean mKssDownloaded;
    private transient long mThisTimeStart;
    private transient long mThisTimeBytes;

    public DownloadFileTaskItem(String miAccountId, String namespace, String workId, String localFilePath,
                                String cloudFileId, MiCloudItemInfo cloudFileInfo, int priority) {
        super(miAccountId, namespace, workId, TASK_TYPE_DOWNLOAD_FILE, priority);
        mLocalFilePath = localFilePath;
        mLocalDownloadTempFilePath = localFilePath + ".tmp";
        mCloudFileId = cloudFileId;
        mCloudFileInfo = cloudFileInfo;
    }

    public DownloadFileTaskItem(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected void parseTypeDetails(JSONObject json) throws JSONException {
        super.parseTypeDetails(json);
        mLocalFilePath = json.optString("local_file_path");
        mLocalDownloadTempFilePath = json.optString("local_temp_file_path", mLocalFilePath + ".tmp");
        mCloudFileId = json.optString("cloud_file_id");
        mCloudFileInfo = json.has("cloud_file_info") ? new MiCloudItemInfo(json.getJSONObject("cloud_file_info")) : null;
        mFileDownloadData = json.has("download_data") ? new MiCloudFileDownloadData(json.getJSONObject("download_data")) : null;
        mDownloadedLength = json.optLong("downloaded_length");
        mKssDownloaded = json.optBoolean("kss_downloaded");
    }

    @Override
    protected void syncTypeDetails(JSONObject json) {
        super.syncTypeDetails(json);
        try {
            json.put("local_file_path", mLocalFilePath);
            json.put("local_temp_file_path", mLocalDownloadTempFilePath);
            json.put("cloud_file_id", mCloudFileId);
            json.putOpt("cloud_file_info", mCloudFileInfo == null ? null : mCloudFileInfo.getDataObject());
            json.putOpt("download_data", mFileDownloadData == null ? null : mFileDownloadData.getData());
            json.put("downloaded_length", mDownloadedLength);
            json.put("kss_downloaded", mKssDownloaded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getLocalFilePath() {
        return mLocalFilePath;
    }

    public synchronized String getLocalDownloadTempFilePath() {
        return mLocalDownloadTempFilePath;
    }

    public synchronized String getCloudFileId() {
        return mCloudFileId;
    }

    public synchronized MiCloudItemInfo getCloudFileInfo() {
        return mCloudFileInfo;
    }

    public synchronized MiCloudFileDownloadData getFileDownloadData() {
        return mFileDownloadData;
    }

    public synchronized void updateFileDownloadData(MiCloudFileDownloadData data) {
        mFileDownloadData = data;
    }

    public synchronized long getDownloadedLength() {
        return mDownloadedLength;
    }

    public synchronized void updateDownloadedLength(long downloadedLength, long thisTimeBytes) {
        mDownloadedLength = downloadedLength;
        mThisTimeBytes += thisTimeBytes;
    }

    public synchronized boolean isKssDownloaded() {
        return mKssDownloaded;
    }

    public synchronized void markKssDownloaded() {
        mKssDownloaded = true;
    }

    public synchronized void startDownloadFromKss() {
        mThisTimeStart = System.currentTimeMillis();
        mThisTimeBytes = 0;
    }

    public synchronized void resetThisTimeDownloadingData() {
        mThisTimeStart = 0;
        mThisTimeBytes = 0;
    }

    public synchronized long getDownloadSpeed() {
        if (mThisTimeStart <= 0) {
            return 0;
        }
        return mThisTimeBytes * 1000 / Math.max(1, System.currentTimeMillis() - mThisTimeStart);
    }
}
