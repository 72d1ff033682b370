/*
 * Manages cloud file-creation tasks keyed by local file path, reusing an existing task for a path
 * instead of queuing a duplicate. Callers add a task, then start it. Starting attaches a listener
 * that sends error checks to AuthFailureErrorChecker and removes itself once the task pauses or
 * ends. Each item runs as a CreateFileTask.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;

import com.evlerio.core.utils.Filter;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.AsyncWorkProgressListenerBase;
import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;
import com.evlerio.reader.common.async.work.IAsyncWorkProgressListener;

import java.util.concurrent.ThreadPoolExecutor;

public class CreateFileTasksManager
		extends MiCloudFileSystemTasksManager<CreateFileTaskItem, CreateFileTask> {

	public CreateFileTasksManager(Context applicationContext, String miAccoutId, String namespace,
			IAsyncWorkPersistent<CreateFileTaskItem> persistent, ThreadPoolExecutor threadPool) {
		super(applicationContext, miAccoutId, namespace, persistent, threadPool);
	}

	/**
	 * Matches on exact string equality of local paths; addCreateFileTask treats a null return as
	 * no match.
	 */
	public final CreateFileTaskItem getTaskItem(final String localFilePath) {
		return getWorkItem(new Filter<CreateFileTaskItem>() {
			@Override
			public boolean filter(CreateFileTaskItem input) {
				return input.getLocalFilePath().equals(localFilePath);
			}
		});
	}

	public CreateFileTaskItem addCreateFileTask(String localFilePath, String targetCloudDirId,
			String targetCloudFileName, int targetCloudFileType) {
		CreateFileTaskItem item = null;
		
		// An existing task for the same path goes back through addWork, so the new target
		// directory, name and type are not applied to it.
		item = getTaskItem(localFilePath);
		if (item != null)
			item = addWork(item);
		else {
			item = new CreateFileTaskItem(getMiAccountId(), getNamespace(), localFilePath,
					localFilePath, targetCloudDirId, targetCloudFileName, targetCloudFileType);
			item = addWork(item);
		}
		
		return item;
	}
	
	public void startCreateFileTask(CreateFileTaskItem taskItem) {
		// The listener is attached before startWork so early events reach it. It removes itself on
		// pause, success, failure or cancel, so restarting the task does not stack listeners.
		addProgressListener(taskItem, new AsyncWorkProgressListenerBase<CreateFileTaskItem>() {
			@Override
			public void onPaused(CreateFileTaskItem workItem) {
				removeProgressListener(workItem, this);
			}
			
			@Override
			public void onSucceeded(CreateFileTaskItem workItem) {
				removeProgressListener(workItem, this);
			}
			
			@Override
			public void onFailed(CreateFileTaskItem workItem) {
				removeProgressListener(workItem, this);
			}
			
			@Override
			public void onCanceled(CreateFileTaskItem workItem) {
				removeProgressListener(workItem, this);
			}
			
			@Override
			public IAsyncWorkProgressListener.CheckErrorResult onCheckError(CreateFileTaskItem workItem,
					AsyncWorkItem.WorkExecutionResult errorResult) {
				// A new checker per call starts with fresh result and flag state; this call blocks
				// the reporting thread for up to ten minutes.
				return new AuthFailureErrorChecker().onCheckError(errorResult);
			}
		});
		startWork(taskItem);
	}

	/**
	 * Pairs each item with a CreateFileTask that uses the same persistence as this manager.
	 */
	@Override
	protected CreateFileTask createWorkObject(CreateFileTaskItem workItem) {
		return new CreateFileTask(getApplicationContext(), workItem, getPersistent());
	}
}
