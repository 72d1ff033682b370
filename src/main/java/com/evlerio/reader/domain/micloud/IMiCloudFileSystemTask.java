package com.evlerio.reader.domain.micloud;

import com.evlerio.reader.common.async.work.IAsyncWork;

/**
 * A cloud storage task (upload, download, delete, directory sync) as its manager runs it.
 */
public interface IMiCloudFileSystemTask<TItem extends MiCloudFileSystemTaskItem> extends IAsyncWork<TItem> {
}
