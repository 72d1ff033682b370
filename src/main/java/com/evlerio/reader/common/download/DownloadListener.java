/*
 * Public callbacks for a download task's state changes, data arrivals and status changes, each
 * passing the task.
 */
package com.evlerio.reader.common.download;

public interface DownloadListener {

	void onTaskStateChanged(IDownloadTask task, IDownloadTask.TaskState state);

	void onTaskDataArrived(IDownloadTask task);

	void onTaskStatusChanged(IDownloadTask task, IDownloadTask.TaskStatus status);
}
