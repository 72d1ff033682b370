/*
 * Keeps a local copy of a cloud directory tree and its storage quota in step with the cloud, and
 * tells registered listeners when it changes. Sync runs as async work items keyed by root path.
 * Each task writes through a proxy over the persistent store, so quota updates made during a sync
 * also reach listeners, and every successful sync is reported as a refresh. Local add and delete
 * calls change the store and the quota under the manager's lock. Every notification copies the
 * listener list under the lock and calls listeners after releasing it.
 */
package com.evlerio.reader.domain.micloud;

import android.content.Context;

import com.evlerio.core.utils.Filter;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.AsyncWorkNullPersistent;
import com.evlerio.reader.common.async.work.AsyncWorkProgressListenerBase;
import com.evlerio.reader.common.async.work.IAsyncWorkProgressListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class DirectoryStructSyncManager extends MiCloudFileSystemTasksManager<SyncDirectoryStructTaskItem, SyncDirectoryStructTask> {

	private final IMiCloudDirectoryStructPersistent mDirectoryStructPersistent;

	/**
	 * Handed to every sync task by createWorkObject. All calls pass straight to the real store
	 * except updateStorageQuota, which also notifies listeners. Only that quota write takes the
	 * manager's lock; item reads and writes made through the proxy do not.
	 */
	private final IMiCloudDirectoryStructPersistent mDirectoryStructPersistentProxy = new IMiCloudDirectoryStructPersistent() {
		@Override
		public MiCloudQuota queryStorageQuota() {
			return mDirectoryStructPersistent.queryStorageQuota();
		}

		@Override
		public void updateStorageQuota(MiCloudQuota quota) {
			// The write and the listener copy take the lock separately, and listeners are called
			// with no lock held, so a listener may add or remove listeners while it runs.
			synchronized (DirectoryStructSyncManager.this) {
				mDirectoryStructPersistent.updateStorageQuota(quota);
			}

			List<IDirectoryStructChangedListener> listeners = new LinkedList<>();
			synchronized (DirectoryStructSyncManager.this) {
				listeners.addAll(mDirectoryStructChangedListeners);
			}

			for (IDirectoryStructChangedListener listener : listeners) {
				listener.onStorageQuotaChanged(DirectoryStructSyncManager.this);
			}
		}

		@Override
		public MiCloudItemInfo queryItem(String path) {
			return mDirectoryStructPersistent.queryItem(path);
		}

		@Override
		public Collection<MiCloudItemInfo> queryItems(String path) {
			return mDirectoryStructPersistent.queryItems(path);
		}

		@Override
		public void saveItem(MiCloudItemInfo itemInfo) {
			mDirectoryStructPersistent.saveItem(itemInfo);
		}

		@Override
		public void replaceWithItems(String path, Collection<MiCloudItemInfo> items) {
			mDirectoryStructPersistent.replaceWithItems(path, items);
		}

		@Override
		public void removeItems(String path) {
			mDirectoryStructPersistent.removeItems(path);
		}

		@Override
		public void removeItems(Collection<MiCloudItemInfo> items) {
			mDirectoryStructPersistent.removeItems(items);
		}
	};

	public interface IDirectoryStructChangedListener {
		public void onRefreshed(DirectoryStructSyncManager mgr);
		
		public void onItemAdded(DirectoryStructSyncManager mgr, MiCloudItemInfo newItemInfo);
        
        public void onItemDeleted(DirectoryStructSyncManager mgr, MiCloudItemInfo removedItemInfo);
        
        public void onStorageQuotaChanged(DirectoryStructSyncManager mgr);
	}
	/**
	 * Guarded by the manager's monitor. Null listeners and listeners already present are not
	 * added.
	 */
	final private List<IDirectoryStructChangedListener> mDirectoryStructChangedListeners = new LinkedList<IDirectoryStructChangedListener>();
	
	public void addDirectoryStructChangedListener(IDirectoryStructChangedListener listener) {
		synchronized (this) {
			if (listener != null && !mDirectoryStructChangedListeners.contains(listener)) {
				mDirectoryStructChangedListeners.add(listener);
			}
		}
	}
	
	public void removeDirectoryStructChangedListener(IDirectoryStructChangedListener listener) {
		synchronized (this) {
			if (listener != null) {
				mDirectoryStructChangedListeners.remove(listener);
			}
		}
	}
	
	public DirectoryStructSyncManager(
			Context appContext, 
			String miAccountName, 
			String namespace, 
			IMiCloudDirectoryStructPersistent directoryStructPersistent,
			ThreadPoolExecutor loadingThreadPool) {
		super(appContext, miAccountName, namespace, new AsyncWorkNullPersistent<SyncDirectoryStructTaskItem>(), loadingThreadPool);
		mDirectoryStructPersistent = directoryStructPersistent;
		
		// Registered for all work items, not one, so a successful sync of any root path fires
		// onRefreshed on every listener.
		this.addProgressListener(new AsyncWorkProgressListenerBase<SyncDirectoryStructTaskItem>() {
			@Override
			public void onSucceeded(final SyncDirectoryStructTaskItem item) {
				List<IDirectoryStructChangedListener> listeners = new LinkedList<>();
				synchronized (DirectoryStructSyncManager.this) {
					listeners.addAll(mDirectoryStructChangedListeners);
					
				}
				for (IDirectoryStructChangedListener listener : listeners) {
					listener.onRefreshed(DirectoryStructSyncManager.this);
				}
			}
		});
	}
	
	/**
	 * Reads take the same lock as the quota changes below, so they never see a half-applied add or
	 * delete.
	 */
	public final MiCloudQuota queryStorageQuota() {
		synchronized (this) {
			return mDirectoryStructPersistent.queryStorageQuota();
		}
	}
	
	public final Collection<MiCloudItemInfo> queryItems(String path) {
		synchronized (this) {
			return mDirectoryStructPersistent.queryItems(path);
		}
	}
	
	public final void addNewCreatedLocalItem(MiCloudItemInfo localNewItemInfo) {
		List<IDirectoryStructChangedListener> listeners = new LinkedList<>();
		synchronized (this) {
			mDirectoryStructPersistent.saveItem(localNewItemInfo);
			
			// Reading, adjusting and saving the quota happen inside one lock, so two concurrent
			// adds cannot overwrite each other's change. For example, with 1000 bytes available,
			// 200 used and an item of 150 bytes, the quota becomes 850 available and 350 used.
			MiCloudQuota existingQuota = mDirectoryStructPersistent.queryStorageQuota();
			existingQuota.mAvailableBytes -= localNewItemInfo.getSize();
			existingQuota.mNamespaceUsedBytes += localNewItemInfo.getSize();
			mDirectoryStructPersistent.updateStorageQuota(existingQuota);
			
			listeners.addAll(mDirectoryStructChangedListeners);
		}
        for (IDirectoryStructChangedListener listener : listeners) {
            listener.onItemAdded(DirectoryStructSyncManager.this, localNewItemInfo);
        }
	}
	
	public final void removeNewDeletedCloudItem(MiCloudItemInfo newRemovedCloudItemInfo) {
		List<IDirectoryStructChangedListener> listeners = new LinkedList<>();
		synchronized (this) {
			List<MiCloudItemInfo> removedItems = new ArrayList<>(1);
			removedItems.add(newRemovedCloudItemInfo);
			// The collection overload of removeItems is used with a one-element list; the path
			// overload would remove by path instead.
			mDirectoryStructPersistent.removeItems(removedItems);
			
			MiCloudQuota existingQuota = mDirectoryStructPersistent.queryStorageQuota();
			// This reverses the adjustment in addNewCreatedLocalItem. Deleting a 150-byte item
			// turns 850 available and 350 used back into 1000 and 200.
			existingQuota.mAvailableBytes += newRemovedCloudItemInfo.getSize();
			existingQuota.mNamespaceUsedBytes -= newRemovedCloudItemInfo.getSize();
			mDirectoryStructPersistent.updateStorageQuota(existingQuota);
			
			listeners.addAll(mDirectoryStructChangedListeners);
		}
        for (IDirectoryStructChangedListener listener : listeners) {
            listener.onItemDeleted(DirectoryStructSyncManager.this, newRemovedCloudItemInfo);
        }
	}
	
	/**
	 * The root path is compared without regard to case, so "/Books" and "/books" find the same
	 * item. startSyncTask treats a null result as no existing item.
	 */
	public final SyncDirectoryStructTaskItem getWorkItemByRootPath(final String rootPath) {
		return getWorkItem(new Filter<SyncDirectoryStructTaskItem>() {
			@Override
			public boolean filter(SyncDirectoryStructTaskItem obj) {
				return obj.getRootPath().equalsIgnoreCase(rootPath);
			}
		});
	}
	
	public SyncDirectoryStructTaskItem startSyncTask(String rootPath, boolean removeOthers, boolean cleanCache, boolean forceFullSync, int syncIntervalInSeconds) {
		SyncDirectoryStructTaskItem existingTaskItem = getWorkItemByRootPath(rootPath);
		// An existing item for this root path is restarted as it is. In that case removeOthers,
		// cleanCache, forceFullSync and syncIntervalInSeconds are ignored. Otherwise a new item is
		// built with rootPath passed for two arguments.
		SyncDirectoryStructTaskItem workItem = startWork(
				existingTaskItem != null ? 
				existingTaskItem : 
				new SyncDirectoryStructTaskItem(getMiAccountId(), getNamespace(), rootPath, rootPath, removeOthers, cleanCache, forceFullSync, syncIntervalInSeconds));
		// A new listener is added on every call. It removes itself when the run is canceled,
		// succeeds, pauses or fails, so it lasts for a single run. Its real job is the error check
		// in onCheckError.
		addProgressListener(workItem, new IAsyncWorkProgressListener<SyncDirectoryStructTaskItem>() {
			@Override
			public void onStarted(SyncDirectoryStructTaskItem item) {
			}

			@Override
			public void onProgress(SyncDirectoryStructTaskItem item) {
			}

			@Override
			public void onCanceled(SyncDirectoryStructTaskItem item) {
				removeProgressListener(item, this);
			}

			@Override
			public void onSucceeded(SyncDirectoryStructTaskItem item) {
				removeProgressListener(item, this);
			}

			@Override
			public void onPaused(SyncDirectoryStructTaskItem item) {
				removeProgressListener(item, this);
			}

			@Override
			public void onFailed(SyncDirectoryStructTaskItem item) {
				removeProgressListener(item, this);
			}

			@Override
			public IAsyncWorkProgressListener.CheckErrorResult onCheckError(SyncDirectoryStructTaskItem item,
					AsyncWorkItem.WorkExecutionResult result) {
				// A fresh AuthFailureErrorChecker is built for each check, and its verdict on the
				// execution result is returned to the work framework.
				AuthFailureErrorChecker checker = new AuthFailureErrorChecker();
				return checker.onCheckError(result);
			}

			@Override
			public void onExecuting(SyncDirectoryStructTaskItem item) {
			}
		});
		
		return workItem;
	}

    /**
     * Each task gets the proxy rather than the raw store, so quota changes made while syncing
     * notify listeners.
     */
    @Override
    protected SyncDirectoryStructTask createWorkObject(
            SyncDirectoryStructTaskItem item) {
        return new SyncDirectoryStructTask(
                getApplicationContext(), 
                item, 
                mDirectoryStructPersistentProxy);
    }
	
}
