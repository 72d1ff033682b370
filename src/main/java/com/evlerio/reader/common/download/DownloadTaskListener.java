/*
 * Package-private callbacks from a DownloadTask; unlike DownloadListener, they also carry the
 * handshake outcome and block data position and length.
 */
package com.evlerio.reader.common.download;

interface DownloadTaskListener {
	void onHandshaked(DownloadTask task, boolean success);

	void onBlockDataArrived(DownloadTask task, long pos, long length);

	void onTaskStateChanged(DownloadTask task, IDownloadTask.TaskState state);

	void onTaskStatusChanged(DownloadTask task, IDownloadTask.TaskStatus status);
}
