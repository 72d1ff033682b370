/*
 * Keeps the logged-in user's list of cloud books under /Books and the upload tasks that target
 * that directory, and pauses or resumes those uploads as the network changes. A process-wide
 * instance is stored by startup and returned by get. It holds one UserData for the current
 * account, which is built at construction or on login and discarded on logoff. State changes run
 * as jobs on the background queue named "micloud" through runInQueue. Getters copy the mUserData
 * reference once and return empty results when no one is logged in. UserData listens to the cloud
 * file system's directory sync and upload managers, keeps the MiCloudBooks map of supported book
 * files current, and forwards each event to the listener lists held by the outer object.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.Context;

import com.evlerio.common.FileTypeRecognizer;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.async.work.AsyncWork;
import com.evlerio.reader.common.async.work.AsyncWorkItem;
import com.evlerio.reader.common.async.work.IAsyncWorkProgressListener;
import com.evlerio.reader.common.async.work.IAsyncWorksChangedListener;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.network.NetworkMonitor.OnConnectivityChangedListener;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.UserAccount;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.domain.micloud.DeleteFilesTaskItem;
import com.evlerio.reader.domain.micloud.DirectoryStructSyncManager;
import com.evlerio.reader.domain.micloud.DirectoryStructSyncManager.IDirectoryStructChangedListener;
import com.evlerio.reader.domain.micloud.MiCloudCreateFileTaskCacheFactory;
import com.evlerio.reader.domain.micloud.MiCloudDirectoryStructCacheFactory;
import com.evlerio.reader.domain.micloud.MiCloudDownloadFileTaskCacheFactory;
import com.evlerio.reader.domain.micloud.MiCloudFileSystemManager;
import com.evlerio.reader.domain.micloud.MiCloudItemInfo;
import com.evlerio.reader.domain.micloud.MiCloudQuota;
import com.evlerio.reader.domain.micloud.SyncDirectoryStructTaskItem;
import com.evlerio.reader.ui.general.FileTransferPrompter.FlowChargingTransferChoice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * Registered as an AccountListener in the private constructor, so login and logoff create and
 * discard the per-account UserData.
 */
public class MiCloudBooksManager implements Singleton, AccountListener {
    /**
     * Namespace handed to MiCloudFileSystemManager.get when each UserData is built, so every
     * account's cloud files are looked up within it.
     */
    public static final String MICLOUD_BOOKS_NAMESPACE = "evlerio";
    /**
     * Root path used by sync, by listing books and by every upload task created here;
     * isSyncMiCloudBooksWork compares a sync task's root against it exactly.
     */
    public static final String MICLOUD_BOOKS_ROOT_DIRECTORY = "/Books";

    public static final int WARING_AVAILABLE_QUOTA_PERCENT = 10;

    /**
     * loadMiCloudBooksFromCache calls onOk on the main thread once the book map has been refreshed
     * from the cached directory tree.
     */
    public interface QueryMiCloudBooksListener {
        public void onOk();
        public void onFailed();
    }

    /**
     * Filled once by startup; get returns whatever it holds.
     */
    private static final SingletonWrapper<MiCloudBooksManager> sWrapper = new SingletonWrapper<MiCloudBooksManager>();

    private final Context mContext;
    private final AccountManager mAccountManager;
    /**
     * Null while no account is logged in. Apart from the constructor it is replaced only inside
     * queued jobs, so readers on other threads copy it into a local before testing and using it.
     */
    private UserData mUserData;

    /**
     * The four listener lists belong to the manager rather than to UserData, so registrations
     * survive logoff and a later login; UserData forwards its events into them. addIfAbsent
     * ignores a listener that is already present, and copy-on-write iteration lets listeners be
     * added or removed while an event is being delivered.
     */
    private final CopyOnWriteArrayList<IDirectoryStructChangedListener> mDirectoryStructChangedListeners = new CopyOnWriteArrayList<IDirectoryStructChangedListener>();
    private final CopyOnWriteArrayList<IAsyncWorkProgressListener<SyncDirectoryStructTaskItem>> mSyncProgressListeners = new CopyOnWriteArrayList<IAsyncWorkProgressListener<SyncDirectoryStructTaskItem>>();
    private final CopyOnWriteArrayList<IAsyncWorksChangedListener> mCreateTasksChangedListeners = new CopyOnWriteArrayList<IAsyncWorksChangedListener>();
    private final CopyOnWriteArrayList<IAsyncWorkProgressListener<CreateFileTaskItem>> mCreateProgressListeners = new CopyOnWriteArrayList<IAsyncWorkProgressListener<CreateFileTaskItem>>();
    /**
     * Kept in a field so that the same instance built in the constructor is the one registered
     * with the network monitor.
     */
    private final OnConnectivityChangedListener mNetworkStatusChangeListener;

    /**
     * The file system manager is initialized before the constructor runs because the constructor
     * may build a UserData at once, and UserData obtains its manager through
     * MiCloudFileSystemManager.get.
     */
    public static void startup(Context context, AccountManager accountManager) {
        // The cloud file system keeps its tasks and directory tree in these stores.
        MiCloudFileSystemManager.initialize(MiCloudCreateFileTaskCacheFactory.get(), MiCloudDownloadFileTaskCacheFactory.get(),
                MiCloudDirectoryStructCacheFactory.get());
        sWrapper.set(new MiCloudBooksManager(context, accountManager));
    }

    public static MiCloudBooksManager get() {
        return sWrapper.get();
    }

    /**
     * Sets up account tracking immediately but defers network handling until the app's pre-ready
     * stage.
     */
    private MiCloudBooksManager(Context context, AccountManager accountManager) {
        mUserData = null;

        mContext = context;
        mAccountManager = accountManager;
        mAccountManager.addAccountListener(this);

        mNetworkStatusChangeListener = new OnConnectivityChangedListener() {
            @Override
            public void onConnectivityChanged(NetworkMonitor network) {
                // Each connectivity change reapplies the upload policy to every create-file task
                // of the current account.
                asyncProcessUploadTasks(network);
            }
        };

        // An account already logged in at startup gets its UserData here, outside the queue; later
        // logins go through onAccountLoginedTopHalf instead.
        UserAccount account = mAccountManager.getUserAccount();
        if (!account.isEmpty()) {
            mUserData = new UserData(mContext, account.getLoginName());
        }

        // The current network state is applied once before the listener is added, so tasks are
        // already paused or resumed correctly before the first change arrives.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                asyncProcessUploadTasks(NetworkMonitor.get());
                NetworkMonitor.get().addNetworkListener(mNetworkStatusChangeListener);
            }
        });
    }

    /**
     * Plain string equality, so a sync rooted at "/Books/" or at a subdirectory of /Books does not
     * count.
     */
    public static boolean isSyncMiCloudBooksWork(SyncDirectoryStructTaskItem workItem) {
        return workItem.getRootPath().equals(MICLOUD_BOOKS_ROOT_DIRECTORY);
    }

    @Override
    public void onAccountLoginedTopHalf(BaseAccount account) {
        // Reads the manager's current user account rather than using the parameter; if it is
        // empty, no UserData is created.
        final UserAccount userAccount = mAccountManager.getUserAccount();
        if (userAccount.isEmpty()) {
            return;
        }

        // Creation is queued so it is ordered with logoff and the other jobs; the assertion
        // expects an earlier logoff job to have already cleared the previous UserData.
        runInQueue(new Runnable() {
            @Override
            public void run() {
                Debugger.get().assertTrue(mUserData == null);
                mUserData = new UserData(mContext, userAccount.getLoginName());
            }
        });
    }

    @Override
    public void onAccountLoginedBottomHalf(BaseAccount account) {
    }

    @Override
    public void onAccountLogoff(BaseAccount account) {

        // Queued behind any pending jobs for the old account. The null check covers a logoff when
        // no UserData exists. Afterwards every getter returns its empty result and queued jobs
        // return early.
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (mUserData != null) {
                    mUserData.discard();
                    mUserData = null;
                }
            }
        });
    }

    @Override
    public void onAccountDetailChanged(BaseAccount account) {
    }

    public void addDirectoryStructChangedListener(IDirectoryStructChangedListener directoryStructChangedListener) {
        mDirectoryStructChangedListeners.addIfAbsent(directoryStructChangedListener);
    }

    public void removeDirectoryStructChangedListener(IDirectoryStructChangedListener directoryStructChangedListener) {
        mDirectoryStructChangedListeners.remove(directoryStructChangedListener);
    }

    public void addSyncProgressListener(IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> progressListener) {
        mSyncProgressListeners.addIfAbsent(progressListener);
    }

    public void removeSyncProgressListener(IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> progressListener) {
        mSyncProgressListeners.remove(progressListener);
    }

    public MiCloudQuota getStorageQuota() {
        // The local copy keeps the null test and the read on the same object even if a queued job
        // swaps mUserData in between. With no user, a new empty quota is returned instead of null.
        UserData userData = mUserData;
        if (null == userData) {
            return new MiCloudQuota();
        }
        // Returns the shared quota object that updateMiCloudBooks replaces on each update.
        return userData.mMiCloudBooks.mMiCloudQuota;
    }

    public MiCloudBookItemInfo getBookInMiCloud(String bookId) {
        UserData userData = mUserData;
        if (null == userData) {
            return null;
        }
        // Looks up by cloud book id; null both when no user is logged in and when the id is not in
        // the map.
        return userData.mMiCloudBooks.get(bookId);
    }

    public Collection<MiCloudBookItemInfo> getMiCloudBooks() {
        UserData userData = mUserData;
        if (null == userData) {
            return new LinkedList<MiCloudBookItemInfo>();
        }
        // ConcurrentHashMap.values() is a live view, not a copy, so the caller sees later
        // additions and removals made by queued updates.
        return userData.mMiCloudBooks.mBookMap.values();
    }

    public MiCloudBookItemInfo getMiCloudBook(Book miCloudBook) {
        UserData userData = mUserData;
        if (null == userData) {
            return null;
        }
        // Passing the map lets a cloud book be found by key instead of by scanning.
        return getMiCloudBook(miCloudBook, null, userData.mMiCloudBooks.mBookMap);
    }

    /**
     * For a caller-supplied collection; every lookup here is a linear scan.
     */
    public static MiCloudBookItemInfo getMiCloudBook(Book miCloudBook, Collection<MiCloudBookItemInfo> bookItems) {
        return getMiCloudBook(miCloudBook, bookItems, null);
    }

    /**
     * Exactly one of bookItems and bookItemsMap is expected to be non-null. When the map is given,
     * it is preferred for both the id lookup and the name and size scan.
     */
    private static MiCloudBookItemInfo getMiCloudBook(Book miCloudBook, Collection<MiCloudBookItemInfo> bookItems, Map<String, MiCloudBookItemInfo> bookItemsMap) {
        // Store books never correspond to a cloud file here.
        if (miCloudBook.isDkStoreBook()) {
            return null;
        }
        // A book that came from the cloud matches only by its cloud id, never by name or size.
        if (miCloudBook.isMiCloudBook()) {
            if (null != bookItemsMap) {
                return bookItemsMap.get(miCloudBook.getBookIdAtCloud());
            } else {
                for (MiCloudBookItemInfo fileItem : bookItems) {
                    if (miCloudBook.getBookIdAtCloud().equals(fileItem.getBookIdAtCloud())) {
                        return fileItem;
                    }
                }
                return null;
            }
        }

        // Local books are matched against cloud items by file name and size
        File bookFile = new File(miCloudBook.getBookPath());

        // Any other book is treated as a local file, and each cloud item is compared against it.
        Collection<MiCloudBookItemInfo> fileItems = (bookItemsMap != null ? bookItemsMap.values() : bookItems);

        for (MiCloudBookItemInfo fileItem : fileItems) {
            // Both size and file name must match, and the first match in iteration order wins. A
            // local /sdcard/books/novel.txt of 2048 bytes matches a cloud item named novel.txt of
            // 2048 bytes, while one of 2047 bytes does not.
            if (miCloudBook.getFileSize() == fileItem.getSize() &&
                    fileItem.getName().equals(bookFile.getName())) {
                return fileItem;
            }
        }

        return null;
    }

    /**
     * If no user is logged in, the job returns without calling the listener at all, so a caller
     * waiting on onOk or onFailed gets neither.
     */
    public void loadMiCloudBooksFromCache(final QueryMiCloudBooksListener listener) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (mUserData == null) {
                    return;
                }

                // With both arguments null this only refreshes the quota and, on the first call
                // for this UserData, builds the map from the cached directory listing.
                mUserData.updateMiCloudBooks(null, null);
                if (listener != null) {
                    // The listener is posted to the main thread because this job runs on the
                    // background queue.
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOk();
                        }
                    });
                }
            }
        });
    }

    public void startSync(final boolean useIncrementalRefresh) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                // Account detection gets the top activity when there is one and falls back to the
                // context given at startup.
                Context activity = ManagedApp.get().getTopActivity();
                MiSdkUtils.detectXiaomiAccountAutomatically(activity != null ? activity : mContext);
                // Starts a directory sync of the books root, passing the caller's incremental
                // flag; the remaining arguments are passed as they stand.
                mUserData.mCloudFileSystemManager.getDirectoryStructSyncManager().startSyncTask(
                        MICLOUD_BOOKS_ROOT_DIRECTORY,
                        useIncrementalRefresh,
                        true,
                        true,
                        1);
            }
        });
    }

    public void addCreateTasksChangedListener(IAsyncWorksChangedListener workItemsChangedListener) {
        mCreateTasksChangedListeners.addIfAbsent(workItemsChangedListener);
    }

    public void removeCreateTasksChangedListener(IAsyncWorksChangedListener workItemsChangedListener) {
        mCreateTasksChangedListeners.remove(workItemsChangedListener);
    }

    public void addCreateProgressListener(IAsyncWorkProgressListener<CreateFileTaskItem> progressListener) {
        mCreateProgressListeners.addIfAbsent(progressListener);
    }

    public void removeCreateProgressListener(IAsyncWorkProgressListener<CreateFileTaskItem> progressListener) {
        mCreateProgressListeners.remove(progressListener);
    }

    /**
     * Still used internally: the network-driven pause and resume routines iterate this list.
     */
    @Deprecated
    public ArrayList<CreateFileTaskItem> getCreateFileTasks() {
        UserData userData = mUserData;
        if (null == userData) {
            return new ArrayList<CreateFileTaskItem>();
        }
        return userData.mCloudFileSystemManager.getCreateFileTasksManager().getWorkItems();
    }

    /**
     * Returns an empty list rather than null when no user is logged in.
     */
    public final ArrayList<CreateFileTaskItem> getStartedOrExecutingCreateTasks() {
        UserData userData = mUserData;
        if (null == userData) {
            return new ArrayList<CreateFileTaskItem>();
        }
        return userData.mCloudFileSystemManager.getCreateFileTasksManager().getStartedOrExecutingWorkItems();
    }

    /**
     * Runs on the queue in a fixed order: register the task, store the mobile-data choice, record
     * the local size, start, save, and then pause if the current connection forbids it.
     */
    public void addCreateFileTask(final String localFilePath, final String cloudFileName, final FlowChargingTransferChoice choice) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                MiSdkUtils.detectXiaomiAccountAutomatically(ManagedApp.get().getTopActivity());
                // Registers an upload of the local file into the books root under the given cloud
                // name.
                CreateFileTaskItem workItem = mUserData.mCloudFileSystemManager.getCreateFileTasksManager().addCreateFileTask(
                        localFilePath,
                        MICLOUD_BOOKS_ROOT_DIRECTORY,
                        cloudFileName,
                        5);
                try {
                    // The choice is stored by enum name, and Default is used for a null choice;
                    // isTaskUploadableAtDataPlan reads it back. If the put throws, the task keeps
                    // no stored choice, which also reads back as Default.
                    workItem.getExtensionData().put(PROPERTY_BOOK_UPLOAD_CHOICE_AT_FLOW_CHARGING,
                            (choice != null ? choice : FlowChargingTransferChoice.Default).name());
                } catch (JSONException e) {
                }
                // File.length returns 0 for a missing file, so the task is then recorded with size
                // 0.
                File f = new File(localFilePath);
                workItem.setLocalFileSize(f.length());
                // Saving after starting persists the started state. The mobile-data check comes
                // last and pauses with the same false flag that the network-driven pauses use.
                mUserData.mCloudFileSystemManager.getCreateFileTasksManager().startCreateFileTask(workItem);
                mUserData.mCloudFileSystemManager.getCreateFileTasksManager().saveWorkItem(workItem);
                if (NetworkMonitor.get().isMobileConnected() && !isTaskUploadableAtDataPlan(workItem)) {
                    mUserData.mCloudFileSystemManager.getCreateFileTasksManager().pauseWork(workItem, false);
                }
            }
        });
    }

    /**
     * All files are handled in one queued job. Each file follows the same steps as the single
     * upload, with the file's own name as its cloud name and one shared choice for all.
     */
    public void addCreateFileTasks(final List<File> uploadFiles, final FlowChargingTransferChoice choice) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                MiSdkUtils.detectXiaomiAccountAutomatically(ManagedApp.get().getTopActivity());
                for (File f : uploadFiles) {
                    CreateFileTaskItem workItem = mUserData.mCloudFileSystemManager.getCreateFileTasksManager().addCreateFileTask(
                            f.getAbsolutePath(),
                            MICLOUD_BOOKS_ROOT_DIRECTORY,
                            f.getName(),
                            5);
                    try {
                        workItem.getExtensionData().put(PROPERTY_BOOK_UPLOAD_CHOICE_AT_FLOW_CHARGING,
                                (choice != null ? choice : FlowChargingTransferChoice.Default).name());
                    } catch (JSONException e) {
                    }
                    workItem.setLocalFileSize(f.length());
                    mUserData.mCloudFileSystemManager.getCreateFileTasksManager().startCreateFileTask(workItem);
                    mUserData.mCloudFileSystemManager.getCreateFileTasksManager().saveWorkItem(workItem);
                    if (NetworkMonitor.get().isMobileConnected() && !isTaskUploadableAtDataPlan(workItem)) {
                        mUserData.mCloudFileSystemManager.getCreateFileTasksManager().pauseWork(workItem, false);
                    }
                }
            }
        });
    }

    @Deprecated
    public CreateFileTaskItem getCreateFileTask(String localFilePath) {
        UserData userData = mUserData;
        if (null == userData) {
            return null;
        }
        return userData.mCloudFileSystemManager.getCreateFileTasksManager().getTaskItem(localFilePath);
    }

    /**
     * Restarting overwrites any choice stored earlier with the new one, or with Default if the new
     * choice is null, before the task is started and saved.
     */
    public void startCreateFileTask(final CreateFileTaskItem workItem, final FlowChargingTransferChoice choice) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                try {
                    workItem.getExtensionData().put(PROPERTY_BOOK_UPLOAD_CHOICE_AT_FLOW_CHARGING,
                            (choice != null ? choice : FlowChargingTransferChoice.Default).name());
                } catch (JSONException e) {
                }
                mUserData.mCloudFileSystemManager.getCreateFileTasksManager().startCreateFileTask(workItem);
                mUserData.mCloudFileSystemManager.getCreateFileTasksManager().saveWorkItem(workItem);
                if (NetworkMonitor.get().isMobileConnected() && !isTaskUploadableAtDataPlan(workItem)) {
                    mUserData.mCloudFileSystemManager.getCreateFileTasksManager().pauseWork(workItem, false);
                }
            }
        });
    }

    public void cancelCreateFileTask(final CreateFileTaskItem workItem) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                // Cancels through the current account's task manager; nothing happens when no user
                // is logged in.
                mUserData.mCloudFileSystemManager.getCreateFileTasksManager().cancelWork(workItem);
            }
        });
    }

    /**
     * The task is found by the file's absolute path, so this matches tasks created with that same
     * path. If none exists, nothing happens.
     */
    public void cancelCreateFileTask(final File localFile) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                CreateFileTaskItem workItem = mUserData.mCloudFileSystemManager.getCreateFileTasksManager().getTaskItem(localFile.getAbsolutePath());
                if (workItem != null) {
                    mUserData.mCloudFileSystemManager.getCreateFileTasksManager().cancelWork(workItem);
                }
            }
        });
    }

    /**
     * Pauses with true, unlike the automatic pauses in this class which pass false; the resume
     * routines only restart tasks for which isPausedAutomatically is true.
     */
    public void pauseCreateFileTask(final CreateFileTaskItem workItem) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                mUserData.mCloudFileSystemManager.getCreateFileTasksManager().pauseWork(workItem, true);
            }
        });
    }

    public void pauseAllCreateFileTasks() {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                // Candidates are collected first and rechecked before pausing, so a task whose
                // state changed after collection is skipped.
                LinkedList<CreateFileTaskItem> unfinishedTasks = new LinkedList<CreateFileTaskItem>();
                for (CreateFileTaskItem workItem :
                        mUserData.mCloudFileSystemManager.getCreateFileTasksManager().getWorkItems()) {
                    if (workItem.isExecutable()) {
                        unfinishedTasks.add(workItem);
                    }
                }
                for (CreateFileTaskItem workItem : unfinishedTasks) {
                    if (workItem.isExecutable()) {
                        mUserData.mCloudFileSystemManager.getCreateFileTasksManager().pauseWork(workItem, true);
                    }
                }
            }
        });
    }


    /**
     * Each book is unwrapped to its underlying cloud file info, and realDelete and the listener
     * are passed through unchanged. Books are removed from the map only by later directory-change
     * events, not by this call.
     */
    public void deleteMiCloudBooks(final List<MiCloudBookItemInfo> deletes, final boolean realDelete, final IAsyncWorkProgressListener<DeleteFilesTaskItem> listener) {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                ArrayList<MiCloudItemInfo> deleteItems = new ArrayList<MiCloudItemInfo>(deletes.size());
                for (MiCloudBookItemInfo item : deletes) {
                    deleteItems.add(item.getFileInfo());
                }
                mUserData.mCloudFileSystemManager.deleteFiles(deleteItems, realDelete, listener);
            }
        });
    }

    /**
     * Each branch queues its own jobs. Wi-Fi is tested before mobile, so if both report connected
     * the Wi-Fi branch is taken. With no connection at all, every executable task is paused.
     */
    private void asyncProcessUploadTasks(NetworkMonitor network) {
        if (!network.isNetworkConnected()) {
            asyncPauseAllTasks();
        } else if (network.isWifiConnected()) {
            asyncResumeAutoPausedUploadTasks();
        } else if (network.isMobileConnected()) {
            // On mobile data the pause job is queued before the resume job, so the tasks not
            // allowed on mobile are paused before the allowed ones restart.
            asyncPauseUnuploadableTasksAtDataPlan();
            asyncResumeAutoPausedUploadableTasksAtDataPlan();
        }
    }

    /**
     * On Wi-Fi every automatically paused task is resumed, whatever its stored mobile-data choice.
     */
    private void asyncResumeAutoPausedUploadTasks() {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                // Two passes again: collect first, then recheck each task, since its state may
                // change between collection and restart.
                LinkedList<CreateFileTaskItem> autoTasks = new LinkedList<CreateFileTaskItem>();
                for (CreateFileTaskItem task : getCreateFileTasks()) {
                    if (task.isPausedAutomatically()) {
                        autoTasks.add(task);
                    }
                }

                // Tasks the user paused explicitly are not picked up here.
                for (CreateFileTaskItem task : autoTasks) {
                    if (task.isPausedAutomatically()) {
                        mUserData.mCloudFileSystemManager.getCreateFileTasksManager().startWork(task);
                    }
                }
            }
        });
    }

    /**
     * Pauses with false so that the Wi-Fi and mobile resume routines can pick these tasks up again
     * later.
     */
    private void asyncPauseAllTasks() {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                LinkedList<CreateFileTaskItem> unfinishedTasks = new LinkedList<CreateFileTaskItem>();
                for (CreateFileTaskItem task : getCreateFileTasks()) {
                    if (task.isExecutable()) {
                        unfinishedTasks.add(task);
                    }
                }

                for (CreateFileTaskItem task : unfinishedTasks) {
                    if (task.isExecutable()) {
                        mUserData.mCloudFileSystemManager.getCreateFileTasksManager().pauseWork(task, false);
                    }
                }
            }
        });
    }

    /**
     * Pauses only executable tasks that may not use mobile data; tasks allowed on mobile keep
     * running.
     */
    private void asyncPauseUnuploadableTasksAtDataPlan() {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                LinkedList<CreateFileTaskItem> autoTasks = new LinkedList<CreateFileTaskItem>();
                for (CreateFileTaskItem task : getCreateFileTasks()) {
                    if (task.isExecutable() && !isTaskUploadableAtDataPlan(task)) {
                        autoTasks.add(task);
                    }
                }

                for (CreateFileTaskItem task : autoTasks) {
                    if (task.isExecutable()) {
                        mUserData.mCloudFileSystemManager.getCreateFileTasksManager().pauseWork(task, false);
                    }
                }
            }
        });
    }

    /**
     * Restarts only automatically paused tasks that may use mobile data; the others stay paused
     * until Wi-Fi returns.
     */
    private void asyncResumeAutoPausedUploadableTasksAtDataPlan() {
        runInQueue(new Runnable() {
            @Override
            public void run() {
                if (null == mUserData) {
                    return;
                }
                LinkedList<CreateFileTaskItem> autoTasks = new LinkedList<CreateFileTaskItem>();
                for (CreateFileTaskItem task : getCreateFileTasks()) {
                    if (task.isPausedAutomatically() && isTaskUploadableAtDataPlan(task)) {
                        autoTasks.add(task);
                    }
                }

                for (CreateFileTaskItem task : autoTasks) {
                    if (task.isPausedAutomatically()) {
                        mUserData.mCloudFileSystemManager.getCreateFileTasksManager().startWork(task);
                    }
                }
            }
        });
    }

    // A task may upload over mobile data if the user chose to transfer, or left the default and
    // did not restrict transfers to Wi-Fi.
    private static boolean isTaskUploadableAtDataPlan(CreateFileTaskItem task) {
        // A task with no stored choice is read as Default.
        FlowChargingTransferChoice choice =
                FlowChargingTransferChoice.valueOf(task.getExtensionData().optString(
                        PROPERTY_BOOK_UPLOAD_CHOICE_AT_FLOW_CHARGING,
                        FlowChargingTransferChoice.Default.name()));
        if (null == choice) {
            choice = FlowChargingTransferChoice.Default;
        }
        // Transfer always allows mobile upload. Default allows it only while the Wi-Fi-only
        // setting is off. Any other choice blocks it. For example, Default with Wi-Fi-only on
        // gives false.
        return (choice == FlowChargingTransferChoice.Transfer ||
                (choice == FlowChargingTransferChoice.Default &&
                        !ReaderEnv.get().getIsOnlyWifiUploadDownload()));
    }

    /**
     * Every job goes to the queue named "micloud". The returned Future lets the UserData callbacks
     * wait until their update has run.
     */
    private static Future<?> runInQueue(Runnable action) {
        return PooledThread.runInQueue(action, "micloud");
    }

    /**
     * Per-account state. It is the listener on this account's sync and create-file managers, and
     * it forwards their events to the outer manager's listener lists.
     */
    private class UserData implements IDirectoryStructChangedListener, IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> {
        public final MiCloudFileSystemManager mCloudFileSystemManager;
        public final MiCloudBooks mMiCloudBooks;
        /**
         * Set once the map has been built from the cached listing; it stops loadMiCloudBooks from
         * rebuilding the map.
         */
        public boolean mLoadedFromCache;
        public final String mMiAccountId;

        /**
         * Forwards task-list changes from the create-file manager to every registered outer
         * listener.
         */
        private final IAsyncWorksChangedListener mCreateTaskChangedListener = new IAsyncWorksChangedListener() {
            @Override
            public void onWorkItemsChanged() {
                for (IAsyncWorksChangedListener listener : mCreateTasksChangedListeners) {
                    listener.onWorkItemsChanged();
                }
            }
        };
        /**
         * Relays each upload progress event unchanged to every outer create-progress listener.
         */
        private final IAsyncWorkProgressListener<CreateFileTaskItem> mCreateTaskProgressListener = new IAsyncWorkProgressListener<CreateFileTaskItem>() {

            @Override
            public void onStarted(CreateFileTaskItem workItem) {
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    listener.onStarted(workItem);
                }
            }

            @Override
            public void onExecuting(CreateFileTaskItem workItem) {
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    listener.onExecuting(workItem);
                }
            }

            @Override
            public void onProgress(CreateFileTaskItem workItem) {
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    listener.onProgress(workItem);
                }
            }

            @Override
            public void onPaused(CreateFileTaskItem workItem) {
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    listener.onPaused(workItem);
                }
            }

            @Override
            public void onSucceeded(CreateFileTaskItem workItem) {
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    listener.onSucceeded(workItem);
                }
            }

            @Override
            public void onCanceled(CreateFileTaskItem workItem) {
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    listener.onCanceled(workItem);
                }
            }

            @Override
            public CheckErrorResult onCheckError(CreateFileTaskItem workItem, AsyncWorkItem.WorkExecutionResult result) {
                // Starts from Ignored and folds each listener's answer in with
                // AsyncWork.accumulate; with no listeners the result is Ignored.
                CheckErrorResult checkResult = CheckErrorResult.Ignored;
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    checkResult = AsyncWork.accumulate(checkResult, listener.onCheckError(workItem, result));
                }
                return checkResult;
            }

            @Override
            public void onFailed(CreateFileTaskItem workItem) {
                for (IAsyncWorkProgressListener<CreateFileTaskItem> listener : mCreateProgressListeners) {
                    listener.onFailed(workItem);
                }
            }

        };

        /**
         * Registers all four listeners before queuing the first update, so changes reported after
         * construction are not missed.
         */
        public UserData(Context context, String miAccountId) {
            mMiAccountId = miAccountId;
            mMiCloudBooks = new MiCloudBooks();
            mLoadedFromCache = false;
            mCloudFileSystemManager = MiCloudFileSystemManager.get(context, mMiAccountId, MICLOUD_BOOKS_NAMESPACE);
            mCloudFileSystemManager.getDirectoryStructSyncManager().addDirectoryStructChangedListener(this);
            mCloudFileSystemManager.getDirectoryStructSyncManager().addProgressListener(this);
            mCloudFileSystemManager.getCreateFileTasksManager().addWorkItemsChangedListener(mCreateTaskChangedListener);
            mCloudFileSystemManager.getCreateFileTasksManager().addProgressListener(mCreateTaskProgressListener);
            // The initial map load runs on the queue, so getters may return an empty map until it
            // completes.
            runInQueue(new Runnable() {
                @Override
                public void run() {
                    updateMiCloudBooks(null, null);
                }
            });
        }

        /**
         * Disposes the file system manager and unregisters the same four listeners that the
         * constructor added.
         */
        public void discard() {
            mCloudFileSystemManager.dispose();
            mCloudFileSystemManager.getDirectoryStructSyncManager().removeDirectoryStructChangedListener(this);
            mCloudFileSystemManager.getDirectoryStructSyncManager().removeProgressListener(this);
            mCloudFileSystemManager.getCreateFileTasksManager().removeWorkItemsChangedListener(mCreateTaskChangedListener);
            mCloudFileSystemManager.getCreateFileTasksManager().removeProgressListener(mCreateTaskProgressListener);
        }

        @Override
        public void onItemAdded(DirectoryStructSyncManager sender, final MiCloudItemInfo addedItem) {
            // Blocks until the queued map update completes, so the forwarded listeners see the new
            // book. Any failure while waiting is swallowed, and the listeners are notified anyway.
            try {
                runInQueue(new Runnable() {
                    @Override
                    public void run() {
                        updateMiCloudBooks(Arrays.asList(addedItem), null);
                    }
                }).get();
            } catch (Throwable e) {
            }
            for (IDirectoryStructChangedListener listener : mDirectoryStructChangedListeners) {
                listener.onItemAdded(sender, addedItem);
            }
        }

        @Override
        public void onItemDeleted(DirectoryStructSyncManager sender, final MiCloudItemInfo deletedItem) {
            // Waits for the queued removal the same way before notifying listeners.
            try {
                runInQueue(new Runnable() {
                    @Override
                    public void run() {
                        updateMiCloudBooks(null, Arrays.asList(deletedItem));
                    }
                }).get();
            } catch (Throwable e) {
            }
            for (IDirectoryStructChangedListener listener : mDirectoryStructChangedListeners) {
                listener.onItemDeleted(sender, deletedItem);
            }
        }

        @Override
        public void onStorageQuotaChanged(DirectoryStructSyncManager sender) {
            // Refreshes the quota through a full update and waits for it before forwarding.
            try {
                runInQueue(new Runnable() {
                    @Override
                    public void run() {
                        updateMiCloudBooks(null, null);
                    }
                }).get();
            } catch (Throwable e) {
            }
            for (IDirectoryStructChangedListener listener : mDirectoryStructChangedListeners) {
                listener.onStorageQuotaChanged(sender);
            }
        }

        @Override
        public void onRefreshed(DirectoryStructSyncManager sender) {
            // Passes the full listing under the root as fetched items. On the first update this
            // builds the map; afterwards each listed item is added over its existing entry, and
            // entries missing from the listing are left as they are.
            try {
                runInQueue(new Runnable() {
                    @Override
                    public void run() {
                        updateMiCloudBooks(mCloudFileSystemManager.getDirectoryStructSyncManager().queryItems(MICLOUD_BOOKS_ROOT_DIRECTORY), null);
                    }
                }).get();
            } catch (Throwable e) {
            }
            for (IDirectoryStructChangedListener listener : mDirectoryStructChangedListeners) {
                listener.onRefreshed(sender);
            }
        }

        @Override
        public void onStarted(SyncDirectoryStructTaskItem workItem) {
            // Relays each sync progress event unchanged to every outer sync-progress listener.
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                listener.onStarted(workItem);
            }
        }

        @Override
        public void onExecuting(SyncDirectoryStructTaskItem workItem) {
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                listener.onExecuting(workItem);
            }
        }

        @Override
        public void onProgress(SyncDirectoryStructTaskItem workItem) {
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                listener.onProgress(workItem);
            }
        }

        @Override
        public void onPaused(SyncDirectoryStructTaskItem workItem) {
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                listener.onPaused(workItem);
            }
        }

        @Override
        public void onSucceeded(SyncDirectoryStructTaskItem workItem) {
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                listener.onSucceeded(workItem);
            }
        }

        @Override
        public void onCanceled(SyncDirectoryStructTaskItem workItem) {
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                listener.onCanceled(workItem);
            }
        }

        @Override
        public CheckErrorResult onCheckError(SyncDirectoryStructTaskItem workItem, AsyncWorkItem.WorkExecutionResult result) {
            // Same fold as for uploads: starts from Ignored and accumulates each sync listener's
            // answer.
            CheckErrorResult checkResult = CheckErrorResult.Ignored;
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                checkResult = AsyncWork.accumulate(checkResult, listener.onCheckError(workItem, result));
            }
            return checkResult;
        }

        @Override
        public void onFailed(SyncDirectoryStructTaskItem workItem) {
            for (IAsyncWorkProgressListener<SyncDirectoryStructTaskItem> listener : mSyncProgressListeners) {
                listener.onFailed(workItem);
            }
        }

        /**
         * Expected to run on the queue. It refreshes the quota, makes sure the map exists, applies
         * additions and then deletions, so an item present in both lists ends up removed.
         */
        private void updateMiCloudBooks(Collection<MiCloudItemInfo> fetchedItems, Collection<MiCloudItemInfo> deletedItems) {
            mMiCloudBooks.mMiCloudQuota = mCloudFileSystemManager.getDirectoryStructSyncManager().queryStorageQuota();
            loadMiCloudBooks();
            if (fetchedItems != null) {
                for (MiCloudItemInfo fetchedItem : fetchedItems) {
                    // Each addition goes through MiCloudBooks.add, which also filters out
                    // unsupported file types.
                    MiCloudBookItemInfo cloudBook = new MiCloudBookItemInfo(fetchedItem);
                    mMiCloudBooks.add(cloudBook);
                }
            }
            if (deletedItems != null) {
                for (MiCloudItemInfo deletedItem : deletedItems) {
                    // Wraps the deleted item to derive its cloud book id the same way it was
                    // derived when the book was added.
                    MiCloudBookItemInfo cloudBook = new MiCloudBookItemInfo(deletedItem);
                    mMiCloudBooks.remove(cloudBook.getBookIdAtCloud());
                }
            }
        }

        /**
         * Runs once per UserData; later updates change the map only through additions and
         * deletions.
         */
        private void loadMiCloudBooks() {
            if (mLoadedFromCache) {
                return;
            }
            Collection<MiCloudItemInfo> booksFile = mCloudFileSystemManager.getDirectoryStructSyncManager().queryItems(MICLOUD_BOOKS_ROOT_DIRECTORY);
            mMiCloudBooks.buildFromFiles(booksFile);
            mLoadedFromCache = true;
        }

    }

    /**
     * The book map is a ConcurrentHashMap, so getters on other threads can read and iterate it
     * while queued jobs update it.
     */
    private static class MiCloudBooks {
        public MiCloudQuota mMiCloudQuota;
        /**
         * Keyed by cloud book id, so adding an item with the same id replaces the earlier entry.
         */
        public final ConcurrentHashMap<String, MiCloudBookItemInfo> mBookMap;

        public MiCloudBooks() {
            mMiCloudQuota = new MiCloudQuota();
            mBookMap = new ConcurrentHashMap<String, MiCloudBookItemInfo>();
        }

        public void buildFromFiles(Collection<MiCloudItemInfo> files) {
            // Clears the map first, so the result holds only supported files from the given
            // listing.
            mBookMap.clear();
            for (MiCloudItemInfo file : files) {
                // File type is judged by name alone; for example, a name that FileTypeRecognizer
                // reports as UNSUPPORTED is left out.
                if (FileTypeRecognizer.getFileType(file.getName()) == FileTypeRecognizer.FileType.UNSUPPORTED) {
                    continue;
                }
                MiCloudBookItemInfo cloudBook = new MiCloudBookItemInfo(file);
                mBookMap.put(cloudBook.getBookIdAtCloud(), cloudBook);
            }
        }

        public void add(MiCloudBookItemInfo cloudBook) {
            // If an existing id now carries an unsupported name, its old entry is removed rather
            // than kept.
            if (FileTypeRecognizer.getFileType(cloudBook.getName()) != FileTypeRecognizer.FileType.UNSUPPORTED) {
                mBookMap.put(cloudBook.getBookIdAtCloud(), cloudBook);
            } else {
                mBookMap.remove(cloudBook.getBookIdAtCloud());
            }
        }

        public void remove(String bookIdAtCloud) {
            mBookMap.remove(bookIdAtCloud);
        }

        public MiCloudBookItemInfo get(String bookIdAtCloud) {
            return mBookMap.get(bookIdAtCloud);
        }
    }

    /**
     * Key in each create task's extension data that holds the FlowChargingTransferChoice name read
     * by isTaskUploadableAtDataPlan.
     */
    public static final String PROPERTY_BOOK_UPLOAD_CHOICE_AT_FLOW_CHARGING = "book_upload_choice_at_flow_charging";
}
