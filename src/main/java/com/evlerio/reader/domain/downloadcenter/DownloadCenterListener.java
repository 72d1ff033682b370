/*
 * Callbacks for a DownloadCenterTask changing status or running.
 */
package com.evlerio.reader.domain.downloadcenter;

public interface DownloadCenterListener {
	public void onTaskStatusChanged(DownloadCenterTask task);
	public void onTaskRunning(DownloadCenterTask task);
}
