/*
 * Keeps one file-system manager per account id and namespace, each bundling a create-file task
 * manager, a download task manager and a directory-structure sync manager. A static initialize
 * must supply the persistence factories before the first get, because the constructor asks each
 * factory for the store of its account and namespace. Files created successfully and files deleted
 * through deleteFiles are passed to the directory-structure manager, so its view follows these
 * local changes. Dispose tears down the three managers and drops the instance from the registry,
 * so a later get builds a fresh one.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;

import com.evlerio.reader.common.async.work.AsyncWork;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.AsyncWorkNullPersistent;
import com.evlerio.reader.common.async.work.AsyncWorkProgressListenerProxy;
import com.evlerio.reader.common.async.work.IAsyncWorkProgressListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MiCloudFileSystemManager {
    private static IMiCloudFileSystemTaskPersistentFactory<CreateFileTaskItem> sCreateFileTasksPersistentFactory;
    /**
     * Default executors have no core thread and at most one worker with an unbounded queue, so
     * tasks run one at a time in submission order and an idle worker exits right away.
     */
    private static ThreadPoolExecutor sCreateTasksExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static IMiCloudFileSystemTaskPersistentFactory<DownloadFileTaskItem> sDownloadFileTasksPersistentFactory;
    private static ThreadPoolExecutor sDownloadTasksExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private static IMiCloudDirectoryStructPersistentFactory sDirectoryStructPersistentFactory;
    private static ThreadPoolExecutor sSyncDirectoryStructTasksExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static synchronized void initialize(
            IMiCloudFileSystemTaskPersistentFactory<CreateFileTaskItem> createFileTasksPersistentFactory,
            IMiCloudFileSystemTaskPersistentFactory<DownloadFileTaskItem> downloadFileTasksPersistentFactory,
            IMiCloudDirectoryStructPersistentFactory directoryStructPersistentFactory
    ) {
        sCreateFileTasksPersistentFactory = createFileTasksPersistentFactory;
        sDownloadFileTasksPersistentFactory = downloadFileTasksPersistentFactory;
        sDirectoryStructPersistentFactory = directoryStructPersistentFactory;
    }

    /**
     * Also replaces the executors; only managers built after this call are handed the new ones,
     * while doDeleteFiles reads the current sync executor each time it runs.
     */
    public static synchronized void initialize(
            IMiCloudFileSystemTaskPersistentFactory<CreateFileTaskItem> createFileTasksPersistentFactory,
            ThreadPoolExecutor createTasksExecutor,
            IMiCloudFileSystemTaskPersistentFactory<DownloadFileTaskItem> downloadFileTasksPersistentFactory,
            ThreadPoolExecutor downloadTasksExecutor,
            IMiCloudDirectoryStructPersistentFactory directoryStructPersistentFactory,
            ThreadPoolExecutor syncDirectoryStructTasksExecutor
    ) {
        sCreateFileTasksPersistentFactory = createFileTasksPersistentFactory;
        sCreateTasksExecutor = createTasksExecutor;

        sDownloadFileTasksPersistentFactory = downloadFileTasksPersistentFactory;
        sDownloadTasksExecutor = downloadTasksExecutor;

        sDirectoryStructPersistentFactory = directoryStructPersistentFactory;
        sSyncDirectoryStructTasksExecutor = syncDirectoryStructTasksExecutor;
    }

    private final Context mContext;
    private final String mMiAccountId;
    private final String mNamespace;

    private final CreateFileTasksManager mCreateFileTasksManager;
    private final DownloadFileTasksManager mDownloadFileTasksManager;
    private final DirectoryStructSyncManager mDirectoryStructSyncManager;

    /**
     * Outer key is the account id, inner key the namespace; it is only touched inside the
     * synchronized static methods, which share the class lock.
     */
    private static final HashMap<String, HashMap<String, MiCloudFileSystemManager>> sFileSystemManagers
            = new HashMap<String, HashMap<String, MiCloudFileSystemManager>>();

    /**
     * Returns the cached instance for the pair, or builds one; once an instance exists, the
     * context passed on later calls is not used.
     */
    public static synchronized MiCloudFileSystemManager get(Context context, String miAccountId, String namespace) {
        HashMap<String, MiCloudFileSystemManager> fileSystemManagers = sFileSystemManagers.get(miAccountId);
        if (fileSystemManagers == null) {
            fileSystemManagers = new HashMap<String, MiCloudFileSystemManager>();
            sFileSystemManagers.put(miAccountId, fileSystemManagers);
        }

        MiCloudFileSystemManager fileSystemManager = fileSystemManagers.get(namespace);
        if (fileSystemManager == null) {
            fileSystemManager = new MiCloudFileSystemManager(context, miAccountId, namespace);
            fileSystemManagers.put(namespace, fileSystemManager);
        }

        return fileSystemManager;
    }

    public static synchronized void dispose(String miAccountId, String namespace) {
        HashMap<String, MiCloudFileSystemManager> fileSystemManagers = sFileSystemManagers.get(miAccountId);
        if (fileSystemManagers == null) {
            return;
        }

        MiCloudFileSystemManager fileSystemManager = fileSystemManagers.get(namespace);
        if (fileSystemManager != null) {
            fileSystemManager.disposeThis();
            fileSystemManagers.remove(namespace);

            // Drops the account entry when its last namespace is gone, so no empty inner map is
            // left behind.
            if (fileSystemManagers.size() == 0) {
                sFileSystemManagers.remove(miAccountId);
            }
        }
    }

    public static synchronized void dispose(String miAccountId) {
        HashMap<String, MiCloudFileSystemManager> fileSystemManagers = sFileSystemManagers.get(miAccountId);
        if (fileSystemManagers == null) {
            return;
        }

        // Iterates over a copy because dispose(miAccountId, namespace) removes entries from this
        // same map, which would break iteration over the live key set.
        for (String namespace : new LinkedHashSet<String>(fileSystemManagers.keySet())) {
            dispose(miAccountId, namespace);
        }
    }

    private MiCloudFileSystemManager(Context context, String miAccountId, String namespace) {
        // Keeps the application context so a cached, long-lived manager doesn't hold on to the
        // caller's activity or service.
        mContext = context.getApplicationContext();

        mMiAccountId = miAccountId;
        mNamespace = namespace;

        // Each factory field is dereferenced here, so building a manager before initialize has set
        // them throws a NullPointerException.
        mCreateFileTasksManager = new CreateFileTasksManager(mContext, mMiAccountId, mNamespace,
                sCreateFileTasksPersistentFactory.getPersistent(mMiAccountId, mNamespace),
                sCreateTasksExecutor);

        mDownloadFileTasksManager = new DownloadFileTasksManager(mContext, mMiAccountId, mNamespace,
                sDownloadFileTasksPersistentFactory.getPersistent(mMiAccountId, mNamespace),
                sDownloadTasksExecutor);

        mDirectoryStructSyncManager = new DirectoryStructSyncManager(mContext, mMiAccountId, mNamespace,
                sDirectoryStructPersistentFactory.getPersistent(mMiAccountId, mNamespace),
                sSyncDirectoryStructTasksExecutor);

        // Only onSucceeded acts, handing the created file's info to the directory-structure
        // manager; onCheckError returns Ignored so this listener adds no error verdict of its own.
        mCreateFileTasksManager.addProgressListener(new IAsyncWorkProgressListener<CreateFileTaskItem>() {

            @Override
            public void onStarted(CreateFileTaskItem item) {
            }

            @Override
            public void onExecuting(CreateFileTaskItem item) {
            }

            @Override
            public void onPaused(CreateFileTaskItem item) {
            }

            @Override
            public void onFailed(CreateFileTaskItem item) {
            }

            @Override
            public CheckErrorResult onCheckError(CreateFileTaskItem item, AsyncWorkItem.WorkExecutionResult exeResult) {
                return CheckErrorResult.Ignored;
            }

            @Override
            public void onCanceled(CreateFileTaskItem item) {
            }

            @Override
            public void onSucceeded(CreateFileTaskItem item) {
                mDirectoryStructSyncManager.addNewCreatedLocalItem(item.getCloudFileInfo());
            }

            @Override
            public void onProgress(CreateFileTaskItem item) {
            }
        });
    }

    public final Context getContext() {
        return mContext;
    }

    public final String getMiAccountId() {
        return mMiAccountId;
    }

    public final String getNamespace() {
        return mNamespace;
    }

    public CreateFileTasksManager getCreateFileTasksManager() {
        return mCreateFileTasksManager;
    }

    public DownloadFileTasksManager getDownloadFileTasksManager() {
        return mDownloadFileTasksManager;
    }

    public DirectoryStructSyncManager getDirectoryStructSyncManager() {
        return mDirectoryStructSyncManager;
    }

    public DeleteFilesTask deleteFiles(List<MiCloudItemInfo> files, boolean closePrevExistedPublication, IAsyncWorkProgressListener<DeleteFilesTaskItem> listener) {
        // Combines an auth-failure check with the caller's own error verdict through
        // AsyncWork.accumulate.
        return doDeleteFiles(files, closePrevExistedPublication, new AsyncWorkProgressListenerProxy<DeleteFilesTaskItem, DeleteFilesTaskItem>(listener) {
            @Override
            public IAsyncWorkProgressListener.CheckErrorResult onCheckError(DeleteFilesTaskItem item, AsyncWorkItem.WorkExecutionResult exeResult) {
                return AsyncWork.accumulate(
                        new AuthFailureErrorChecker().onCheckError(exeResult),
                        super.onCheckError(item, exeResult)
                );
            }
        });
    }

    private DeleteFilesTask doDeleteFiles(List<MiCloudItemInfo> files, boolean closePrevExistedPublication, IAsyncWorkProgressListener<DeleteFilesTaskItem> listener) {
        final DeleteFilesTaskItem item = new DeleteFilesTaskItem(mMiAccountId, mNamespace, files, closePrevExistedPublication, 0);
        DeleteFilesTask task = new DeleteFilesTask(mContext, item, new AsyncWorkNullPersistent<DeleteFilesTaskItem>());
        task.addProgressListener(new AsyncWorkProgressListenerProxy<DeleteFilesTaskItem, DeleteFilesTaskItem>(listener) {
            // Held per task, so when progress events report the same deleted items again, each id
            // is removed from the directory structure only once.
            private HashSet<String> mProcessedIds = new HashSet<String>();

            @Override
            public void onProgress(DeleteFilesTaskItem item) {
                for (MiCloudItemInfo itemInfo : item.getDeletedFileInfos()) {
                    if (!mProcessedIds.contains(itemInfo.getId())) {
                        mDirectoryStructSyncManager.removeNewDeletedCloudItem(itemInfo);
                        mProcessedIds.add(itemInfo.getId());
                    }
                }
                // The caller's listener is notified only after the directory structure has been
                // updated.
                super.onProgress(item);
            }
        });
        // Runs on the directory-sync executor, so with the default single-worker pool the delete
        // is queued in order with the other sync work.
        task.start(sSyncDirectoryStructTasksExecutor);
        return task;
    }

    public void dispose() {
        // Goes through the static dispose so the instance is removed from the registry as well as
        // torn down.
        dispose(mMiAccountId, mNamespace);
    }

    /**
     * Called only from the static dispose, which holds the class lock.
     */
    private void disposeThis() {
        mCreateFileTasksManager.dispose();
        mDownloadFileTasksManager.dispose();
        mDirectoryStructSyncManager.dispose();
    }
}
