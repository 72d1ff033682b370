/*
 * Read-only view of a download task that callers use to poll its progress, outcome and labels; a
 * user-supplied JSON value is its only writable property.
 */
package com.evlerio.reader.common.download;

import org.json.JSONObject;

public interface IDownloadTask {
    /**
     * Outcome of the task, kept apart from TaskStatus, which tells whether it is running, pending,
     * paused or stopped.
     */
    public enum TaskState {
        SUCCEEDED,
        FAILED,
        UNFINISHED
    }
    
    public enum TaskStatus {
        RUNNING,
        PENDING,
        PAUSED,
        STOPPED
    }
    
    public String getTargetUri();
    
    public long getDownloadSpeed();
    
    public float getDownloadProgress();
    
    public long getDownloadedLength();
    
    public long getDownloadLength();
    
    public TaskState getTaskState();
    
    public TaskStatus getTaskStatus();
    
    public DownloadFailCode getFailCode();
    
    public boolean getCanResumeFromBreakpoint();
    
    public String getTaskTitle();
    
    public String getTaskTag();
    
    public JSONObject getUserValue();
    
    public void setUserValue(JSONObject value);
    
    public long getFinishedTime();
}
