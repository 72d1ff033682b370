package com.evlerio.reader.domain.downloadcenter;

import com.evlerio.reader.common.download.DownloadFailCode;
import com.evlerio.reader.common.download.IDownloadTask;

import org.json.JSONObject;

/**
 * A download as the download center shows it: the underlying task, what it is for, and whether
 * its owner has dealt with its result ("handled").
 */
public class DownloadCenterTask {
    private final IDownloadTask mTask;
    private final DownloadInfo mDownloadInfo;

    DownloadCenterTask(IDownloadTask task, DownloadInfo info) {
        mTask = task;
        mDownloadInfo = info;
    }

    IDownloadTask getTask() {
        return mTask;
    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    public String getTitle() {
        return mDownloadInfo != null ? mDownloadInfo.getTitle() : mTask.getTaskTitle();
    }

    public String getTargetUri() {
        return mTask.getTargetUri();
    }

    public long getDownloadLength() {
        return mTask.getDownloadLength();
    }

    public long getDownloadedLength() {
        return mTask.getDownloadedLength();
    }

    public long getDownloadSpeed() {
        return mTask.getDownloadSpeed();
    }

    /**
     * 0 to 100.
     */
    public float getDownloadPercentage() {
        return mTask.getDownloadProgress();
    }

    public DownloadFailCode getFailCode() {
        return mTask.getFailCode();
    }

    public boolean getIsTaskSucceeded() {
        return mTask.getTaskState() == IDownloadTask.TaskState.SUCCEEDED;
    }

    public boolean getIsTaskFailed() {
        return mTask.getTaskState() == IDownloadTask.TaskState.FAILED;
    }

    public boolean getIsTaskFinished() {
        return mTask.getTaskState() != IDownloadTask.TaskState.UNFINISHED;
    }

    public boolean getIsTaskRunning() {
        IDownloadTask.TaskStatus status = mTask.getTaskStatus();
        return mTask.getTaskState() == IDownloadTask.TaskState.UNFINISHED
                && (status == IDownloadTask.TaskStatus.RUNNING || status == IDownloadTask.TaskStatus.PENDING);
    }

    public boolean getIsTaskPaused() {
        return mTask.getTaskStatus() == IDownloadTask.TaskStatus.PAUSED;
    }

    /**
     * Paused by the download center itself (the network went away), not by the user.
     */
    public boolean getIsTaskPausedAutomatically() {
        return getIsTaskPaused() && mTask.getUserValue().optBoolean("auto_paused", false);
    }

    void setPausedAutomatically(boolean auto) {
        JSONObject value = mTask.getUserValue();
        try {
            value.put("auto_paused", auto);
        } catch (Exception ignored) {
        }
        mTask.setUserValue(value);
    }

    public boolean isHandled() {
        return mTask.getUserValue().optBoolean("handled", false);
    }

    void setHandled(boolean handled) {
        JSONObject value = mTask.getUserValue();
        try {
            value.put("handled", handled);
        } catch (Exception ignored) {
        }
        mTask.setUserValue(value);
    }

    boolean isNotificationRead() {
        return mTask.getUserValue().optBoolean("notification_read", false);
    }

    void setNotificationRead() {
        JSONObject value = mTask.getUserValue();
        try {
            value.put("notification_read", true);
        } catch (Exception ignored) {
        }
        mTask.setUserValue(value);
    }

    public long getFinishedTime() {
        return mTask.getFinishedTime();
    }
}
