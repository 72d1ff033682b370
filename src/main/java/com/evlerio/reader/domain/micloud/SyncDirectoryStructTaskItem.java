package com.evlerio.reader.domain.micloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A refresh of a cloud directory tree into the local copy: its root, whether items outside the
 * root are dropped, whether the cache starts empty, whether the whole tree or only the first
 * level (and then only files) is read, and how often it runs (seconds).
 */
public class SyncDirectoryStructTaskItem extends MiCloudFileSystemTaskItem {
    private String mRootPath;
    private boolean mRemoveOthers;
    private boolean mCleanCache;
    private boolean mForceFullSync;
    private int mSyncIntervalInSeconds;

    public SyncDirectoryStructTaskItem(String miAccountId, String namespace, String workId, String rootPath,
                                       boolean removeOthers, boolean cleanCache, boolean forceFullSync, int syncIntervalInSeconds) {
        super(miAccountId, namespace, workId, TASK_TYPE_SYNC_DIRECTORY_STRUCT, 0);
        mRootPath = rootPath;
        mRemoveOthers = removeOthers;
        mCleanCache = cleanCache;
        mForceFullSync = forceFullSync;
        mSyncIntervalInSeconds = syncIntervalInSeconds;
    }

    public SyncDirectoryStructTaskItem(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected void parseTypeDetails(JSONObject json) throws JSONException {
        super.parseTypeDetails(json);
        mRootPath = json.optString("root_path");
        mRemoveOthers = json.optBoolean("remove_others");
        mCleanCache = json.optBoolean("clean_cache");
        mForceFullSync = json.optBoolean("force_full_sync");
        mSyncIntervalInSeconds = json.optInt("sync_interval");
    }

    @Override
    protected void syncTypeDetails(JSONObject json) {
        super.syncTypeDetails(json);
        try {
            json.put("root_path", mRootPath);
            json.put("remove_others", mRemoveOthers);
            json.put("clean_cache", mCleanCache);
            json.put("force_full_sync", mForceFullSync);
            json.put("sync_interval", mSyncIntervalInSeconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getRootPath() {
        return mRootPath;
    }

    public synchronized boolean isRemoveOthers() {
        return mRemoveOthers;
    }

    public synchronized boolean isCleanCache() {
        return mCleanCache;
    }

    /**
     * Without a full sync only the root's own level is read.
     */
    public synchronized boolean isJustSyncFirstLevel() {
        return !mForceFullSync;
    }

    /**
     * When only the first level is read, its sub-directories are left out.
     */
    public synchronized boolean isJustSyncFilesIfJustSyncFirstLevel() {
        return !mForceFullSync;
    }

    public synchronized int getSyncIntervalInSeconds() {
        return mSyncIntervalInSeconds;
    }
}
