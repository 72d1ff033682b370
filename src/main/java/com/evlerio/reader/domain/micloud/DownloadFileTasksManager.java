/*
 * Creates and starts download tasks for one account and namespace, keyed by local file path.
 * startDownloadTask reuses an existing item with the same path or builds a new one, then hands it
 * to startWork. createWorkObject wraps an item in a DownloadFileTask that shares the manager's
 * persistence.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;

import com.evlerio.core.utils.Filter;
import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;

import java.util.concurrent.ThreadPoolExecutor;

public class DownloadFileTasksManager extends MiCloudFileSystemTasksManager<DownloadFileTaskItem, DownloadFileTask> {

    public DownloadFileTasksManager(Context context, String miAccountId, String namespace, IAsyncWorkPersistent<DownloadFileTaskItem> persistent, ThreadPoolExecutor poolExecutor) {
        super(context, miAccountId, namespace, persistent, poolExecutor);
    }

    public final DownloadFileTaskItem getTaskItem(final String localFilePath) {
        return getWorkItem(new Filter<DownloadFileTaskItem>() {
            @Override
            public boolean filter(DownloadFileTaskItem item) {
                // An exact string match on the local path, so two spellings of one file count as
                // different tasks.
                return item.getLocalFilePath().equals(localFilePath);
            }
        });
    }

    public DownloadFileTaskItem startDownloadTask(String localFilePath, String cloudFileId, MiCloudItemInfo cloudFileInfo, int priority) {
        DownloadFileTaskItem taskItem = getTaskItem(localFilePath);
        // localFilePath 和 localTmpFilePath 字段传入的是同一个值，凡是在任务列表里面已经存在localFilePath的下载任务，
        // 就直接复用已有的任务，不再新建
        if (taskItem != null) {
            // The existing item is restarted as it is; the cloudFileId, cloudFileInfo and priority
            // passed in are not applied to it.
            return startWork(taskItem);
        }
        taskItem = new DownloadFileTaskItem(getMiAccountId(), getNamespace(), localFilePath, localFilePath, cloudFileId, cloudFileInfo, priority);

        return startWork(taskItem);
    }


    @Override
    protected DownloadFileTask createWorkObject(DownloadFileTaskItem workItem) {
        return new DownloadFileTask(getApplicationContext(), workItem, getPersistent());
    }

}
