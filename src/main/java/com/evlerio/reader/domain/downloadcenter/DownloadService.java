/*
 * Android service that stays alive while downloads are active and stops itself once both
 * DownloadManager and the file-tasks manager adapter report no running or pending task. On
 * creation it registers as a listener with both, and every task status or state change rechecks
 * that condition. Binding returns the DownloadManager itself. If DkApp is not ready, onCreate
 * stops at once without registering and onDestroy skips unregistering.
 */
package com.evlerio.reader.domain.downloadcenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.download.DownloadListener;
import com.evlerio.reader.common.download.DownloadManager;
import com.evlerio.reader.common.download.IDownloadTask;

public class DownloadService extends Service implements DownloadListener {
	@Override
	public IBinder onBind(Intent intent) {
		return DownloadManager.get();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DkApp.get().isReady()) {
			stopSelfIfNoRunningOrPenddingTask();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		if(!DkApp.get().isReady()) {
			stopSelf();
			return;
		}
		
		// DownloadManager callbacks are delivered on the main looper, and the same looper is
		// passed again when the listener is removed in onDestroy.
		DownloadManager.get().addDownloadListener(this, Looper.getMainLooper());
        MiCloudDownloadFileTasksManagerAdapter.get().addDownloadListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(!DkApp.get().isReady()) {
			return;
		}
		DownloadManager.get().removeDownloadListener(this, Looper.getMainLooper());
        MiCloudDownloadFileTasksManagerAdapter.get().removeDownloadListener(this);
	}

	@Override
	public void onTaskStatusChanged(IDownloadTask task, IDownloadTask.TaskStatus status) {
		stopSelfIfNoRunningOrPenddingTask();
	}

	@Override
	public void onTaskStateChanged(IDownloadTask task, IDownloadTask.TaskState state) {
		stopSelfIfNoRunningOrPenddingTask();
	}
	/**
	 * Data arrival does not change whether any task is running or pending, so no stop check is
	 * made here.
	 */
	@Override
	public void onTaskDataArrived(IDownloadTask task) {
	}
	
	private void stopSelfIfNoRunningOrPenddingTask() {
		if(!DownloadManager.get().getHasRunningOrPendingTask()
                && !MiCloudDownloadFileTasksManagerAdapter.get().getHasRunningOrPendingTask()) {
			stopSelf();
		}
	}
}
