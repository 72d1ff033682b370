/*
 * Base manager for storage tasks tied to one account id and namespace, set at construction and
 * exposed read-only; persistence and the thread pool are passed straight to AsyncWorksManager.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;

import com.evlerio.reader.common.async.work.AsyncWorksManager;
import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class MiCloudFileSystemTasksManager <TItem extends MiCloudFileSystemTaskItem, TWork extends IMiCloudFileSystemTask<TItem>> extends AsyncWorksManager<TItem, TWork> {
    /**
     * Final and set only in the constructor, so a manager's account and namespace never change.
     */
    private final String mMiAccountId;
    private final String mNamespace;
    
    public MiCloudFileSystemTasksManager(Context context, String miAccountId, String namespace, final IAsyncWorkPersistent<TItem> workPersistent, final ThreadPoolExecutor threadPoolExecutor) {
        super(context, workPersistent, threadPoolExecutor);
        mMiAccountId = miAccountId;
        mNamespace = namespace;
    }
    
    public final String getMiAccountId() {
        return mMiAccountId;
    }
    
    public final String getNamespace() {
        return mNamespace;
    }
}
