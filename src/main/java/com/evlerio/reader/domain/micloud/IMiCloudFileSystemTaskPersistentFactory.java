package com.evlerio.reader.domain.micloud;

import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;

/**
 * Gives the store that keeps one account's and namespace's tasks of a kind.
 */
public interface IMiCloudFileSystemTaskPersistentFactory<TItem extends MiCloudFileSystemTaskItem> {
    IAsyncWorkPersistent<TItem> getPersistent(String miAccountId, String namespace);
}
