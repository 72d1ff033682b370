/*
 * Keeps an in-memory reading history for the logged-in user account and writes every local read or
 * remove request to a per-account CloudReadingHistoryCache. It reconciles that cache with the
 * cloud bookshelf service in both directions. Local edits mark items dirty with an operation type
 * (1 for read, 2 for remove) and an operation time. syncUp uploads the dirty items the caller's
 * MyCloudBooksInfo recognizes and then clears or drops them, while syncDown fetches recent cloud
 * history, merges newer cloud entries and prunes clean items the cloud no longer lists. Cache work
 * runs in WebSession subclasses and cloud calls in ReloginSession subclasses; their completion
 * callbacks check that the account captured at the start still matches mLoginAccountInfo before
 * touching shared state, and the two sync queues run one request at a time.
 */
package com.evlerio.reader.domain.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.bookshelf.CloudReadingHistoryCache.CloudReadingHistoryInfo;
import com.evlerio.reader.domain.bookshelf.DkCloudBookshelfWebService.ParamOfReadingHistorySyncDown;
import com.evlerio.reader.domain.bookshelf.DkCloudBookshelfWebService.ParamOfReadingHistorySyncUp;
import com.evlerio.reader.domain.bookshelf.DkCloudBookshelfWebService.ResultOfReadingHistorySyncDown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton reached through startup and get. A mNeedMergeDataFromCache flag and a time bound
 * decide when the in-memory history must be swapped for a freshly loaded cache copy, with newer
 * local edits replayed on top.
 */
@SuppressLint({"UseSparseArrays"})
public class CloudReadingHistoryManager implements Singleton {
    // Holds the instance created by startup; get returns whatever was last set here.
    private static final SingletonWrapper<CloudReadingHistoryManager> sWrapper = new SingletonWrapper<>();
    // Account whose history is in memory. Login and logoff replace it, and so does onAccountChange
    // in the relogin sessions. Asynchronous work captures a copy and compares it with
    // isSameAccount when it completes, so results from a previous account are dropped.
    private LoginAccountInfo mLoginAccountInfo;
    // Replaced wholesale by mergeDataFromCache and on logoff, so a list obtained from
    // getReadingHistoryItems can belong to an older instance.
    private ReadingHistory mLocalReadingHistory = new ReadingHistory();
    // True while the in-memory history has not yet absorbed the cache contents. Account changes
    // and the sync-down cache rewrite set it; mergeDataFromCache clears it after adopting a loaded
    // copy.
    private boolean mNeedMergeDataFromCache = true;
    // Dirty in-memory items whose mLocalOperationTime is at or after this bound are replayed onto
    // a freshly loaded cache copy; older dirty items are treated as already present in that copy.
    // It is reset to the current time whenever the merge flag is set again.
    private long mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();
    private final Context mContext;
    // FIFO of pending sync-down requests, each with the account at enqueue time. The head stays in
    // the queue while its work runs and is polled only when that work reports back.
    private final LinkedList<Pair<LoginAccountInfo, SyncDownReadingHistoryListener>> mSyncDownQueue;
    // FIFO of pending sync-up requests; the head stays queued while it runs, as in mSyncDownQueue.
    private final LinkedList<SyncUpQueueItem> mSyncUpQueue;

    // Must run before get; a second call installs a fresh instance with empty state.
    public static void startup(Context context) {
        sWrapper.set(new CloudReadingHistoryManager(context));
    }

    public static CloudReadingHistoryManager get() {
        return sWrapper.get();
    }

    // Captures the current user account at once, but listener registration and the first cache
    // load are deferred to DkApp.runPreReady.
    private CloudReadingHistoryManager(Context context) {
        mSyncDownQueue = new LinkedList();
        mSyncUpQueue = new LinkedList();
        mContext = context;
        mLoginAccountInfo = new LoginAccountInfo(AccountManager.get().getUserAccount());
        DkApp.get().runPreReady(new Runnable() {
            public void run() {
                AccountManager.get().addAccountListener(new AccountListener() {
                    // Switches to the new account, resets the merge state and starts loading that
                    // account's cache.
                    public void onAccountLoginedTopHalf(BaseAccount account) {
                        mLoginAccountInfo = new LoginAccountInfo(account);
                        initializeForAccount();
                    }

                    public void onAccountLoginedBottomHalf(BaseAccount account) {
                    }

                    // For a user account, the outgoing account's cache version is upgraded in a
                    // session that holds its own copy of the account, so the work still targets
                    // that account after the fields below are reset.
                    public void onAccountLogoff(BaseAccount loginAccount) {
                        if (mLoginAccountInfo.isUserAccount()) {
                            final LoginAccountInfo target_account = mLoginAccountInfo;
                            (new WebSession(BookshelfLocalSessionConfig.VALUE) {
                                protected void onSessionTry() throws Exception {
                                    CloudReadingHistoryCache cache = new CloudReadingHistoryCache(target_account);
                                    cache.upgradeVersion();
                                }

                                protected void onSessionFailed() {
                                }

                                protected void onSessionSucceeded() {
                                }
                            }).open();
                        }

                        // Reset so the next account starts with an empty history that still needs
                        // a cache merge.
                        mNeedMergeDataFromCache = true;
                        mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();
                        mLoginAccountInfo = LoginAccountInfo.Empty;
                        mLocalReadingHistory = new ReadingHistory();
                    }

                    public void onAccountDetailChanged(BaseAccount account) {
                    }
                });
                // Loads the cache for whatever account was present when the manager was created.
                initializeForAccount();
            }
        });
    }

    // Marks the in-memory history as needing a merge with the bound set to now, then starts a
    // cache load only for user accounts; no listener is notified.
    private void initializeForAccount() {
        mNeedMergeDataFromCache = true;
        mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();
        if (mLoginAccountInfo.isUserAccount()) {
            queryReadingHistoryFromCache((QueryCloudReadingHistoryListener)null, true);
        }
    }

    // No-op when no merge is pending. Otherwise the loaded history becomes current, and dirty
    // items from the old in-memory history edited at or after the bound are replayed onto it with
    // their original operation times. Example: bound 1000, an item read at 1200 is replayed, an
    // item removed at 900 is skipped. The flag is cleared once every old item has been visited.
    private void mergeDataFromCache(ReadingHistory read_history_from_cache) {
        if (mNeedMergeDataFromCache) {
            ReadingHistory old_local_reading_history = mLocalReadingHistory;
            mLocalReadingHistory = read_history_from_cache;
            Iterator old_items = old_local_reading_history.mReadingHistory.iterator();

            while(true) {
                while(true) {
                    CloudReadingHistoryItem item;
                    do {
                        // The single exit once every old item has been visited.
                        if (!old_items.hasNext()) {
                            mNeedMergeDataFromCache = false;
                            return;
                        }

                        // The do-while loop skips items that are not dirty.
                        item = (CloudReadingHistoryItem)old_items.next();
                    } while(!item.mIsLocalDirty);

                    // Re-apply local changes made since the cache load started
                    if (item.mLocalOperationTime >= mPendingMergedLocalChangeLowerTime) {
                        // The fields are copied before the update call, because that call looks
                        // up, and may modify, an item in the new history that matches the same
                        // key.
                        int book_source_type = item.mBookSourceType;
                        String book_id_at_cloud = item.mBookIdAtCloud;
                        long operation_time = item.mLocalOperationTime;
                        if (item.mIsDeleted) {
                            updateReadingHistoryForRemove(mLocalReadingHistory, book_source_type, book_id_at_cloud, operation_time);
                        } else {
                            updateReadingHistoryForRead(mLocalReadingHistory, book_source_type, book_id_at_cloud, item.mLastestReadingTime, operation_time);
                        }
                    }
                }
            }
        }
    }

    // Returns the live list of non-deleted items, not a copy. After a merge this list is no longer
    // the one in use, so callers should fetch it again.
    public List<CloudReadingHistoryItem> getReadingHistoryItems() {
        return mLocalReadingHistory.mEffectiveReadingHistory;
    }

    // Tombstones are not found here; returns null when the book has no effective entry.
    public CloudReadingHistoryItem getReadingHistoryItemOf(int book_source_type, String book_id_at_cloud) {
        return mLocalReadingHistory.getEffectiveReadingHistoryItemOf(book_source_type, book_id_at_cloud);
    }

    // Loads the cache into memory if a merge is pending. The listener gets onOk at once when there
    // is no user account or nothing is left to merge.
    public void queryReadingHistoryFromCache(QueryCloudReadingHistoryListener listener) {
        queryReadingHistoryFromCache(listener, false);
    }

    // Has three outcomes: no user account, already merged, or an asynchronous load. The listener
    // may be null, as in initializeForAccount.
    private void queryReadingHistoryFromCache(final QueryCloudReadingHistoryListener listener, boolean initialization) {
        if (!mLoginAccountInfo.isUserAccount()) {
            if (listener != null) {
                listener.onOk();
            }

        } else if (!mNeedMergeDataFromCache) {
            if (listener != null) {
                listener.onOk();
            }

        } else {
            // Captured so that a load finishing after an account switch is reported as a failure
            // instead of being merged into the new account.
            final LoginAccountInfo source_login_account_info = mLoginAccountInfo;
            (new WebSession(BookshelfLocalSessionConfig.VALUE) {
                // The try step builds into this session-owned history rather than touching
                // mLocalReadingHistory.
                private final ReadingHistory mSessionReadingHistory = new ReadingHistory();

                protected void onSessionTry() throws Exception {
                    CloudReadingHistoryCache cache = new CloudReadingHistoryCache(source_login_account_info);
                    cache.upgradeVersion();
                    mSessionReadingHistory.buildLocalReadingHistory(cache);
                }

                // Merges only when the account is still the same; mergeDataFromCache does nothing
                // if another load already merged.
                protected void onSessionSucceeded() {
                    if (!source_login_account_info.isSameAccount(mLoginAccountInfo)) {
                        if (listener != null) {
                            listener.onFailed();
                        }

                    } else {
                        mergeDataFromCache(mSessionReadingHistory);
                        if (listener != null) {
                            listener.onOk();
                        }

                    }
                }

                protected void onSessionFailed() {
                    if (listener != null) {
                        listener.onFailed();
                    }

                }
            }).open();
        }
    }

    // Ignored for non-user accounts and for source type -1. The in-memory history changes
    // immediately with the current time as the operation time, and a copy of the item is then
    // written to the cache asynchronously.
    public void requestRemoveBook(int book_source_type, String book_id_at_cloud) {
        if (mLoginAccountInfo.isUserAccount()) {
            if (book_source_type != -1) {
                CloudReadingHistoryItem item = updateReadingHistoryForRemove(mLocalReadingHistory, book_source_type, book_id_at_cloud, System.currentTimeMillis());
                saveReadingHistoryChangeRequestsToCache(Arrays.asList(new CloudReadingHistoryItem[]{item}));
            }
        }
    }

    // Same flow as requestRemoveBook, but records a read with the given reading time.
    public void requestUpdateReadingTime(int book_source_type, String book_id_at_cloud, long lastest_reading_time) {
        if (mLoginAccountInfo.isUserAccount()) {
            if (book_source_type != -1) {
                CloudReadingHistoryItem item = updateReadingHistoryForRead(mLocalReadingHistory, book_source_type, book_id_at_cloud, lastest_reading_time, System.currentTimeMillis());
                saveReadingHistoryChangeRequestsToCache(Arrays.asList(new CloudReadingHistoryItem[]{item}));
            }
        }
    }

    // Reuses any existing item for the key. It is removed before mIsDeleted changes, because
    // removeHistoryItem decides whether to clear the effective index from the current flag.
    // Re-adding then moves the tombstone to the end of the full list and leaves it out of the
    // effective one. The returned object is the one held by reading_history.
    private CloudReadingHistoryItem updateReadingHistoryForRemove(ReadingHistory reading_history, int book_source_type, String book_id_at_cloud, long operation_time) {
        CloudReadingHistoryItem item = reading_history.getReadingHistoryItemOf(book_source_type, book_id_at_cloud);
        if (item == null) {
            item = new CloudReadingHistoryItem(book_source_type, book_id_at_cloud);
        } else {
            reading_history.removeHistoryItem(item);
        }

        item.mIsDeleted = true;
        // Tombstones carry -1 as their reading time.
        item.mLastestReadingTime = -1L;
        item.mIsLocalDirty = true;
        // Type 2 makes syncUp drop the tombstone from memory and cache once the cloud accepts it.
        item.mLocalOperationType = 2;
        item.mLocalOperationTime = operation_time;
        reading_history.addHistoryItem(item);
        return item;
    }

    // Mirror of the remove case. The item becomes effective again, and type 1 tells syncUp to
    // clear the dirty state after upload.
    private CloudReadingHistoryItem updateReadingHistoryForRead(ReadingHistory reading_history, int book_source_type, String book_id_at_cloud, long lastest_reading_time, long operation_time) {
        CloudReadingHistoryItem item = reading_history.getReadingHistoryItemOf(book_source_type, book_id_at_cloud);
        if (item == null) {
            item = new CloudReadingHistoryItem(book_source_type, book_id_at_cloud);
        } else {
            reading_history.removeHistoryItem(item);
        }

        item.mIsDeleted = false;
        item.mLastestReadingTime = lastest_reading_time;
        item.mIsLocalDirty = true;
        item.mLocalOperationType = 1;
        item.mLocalOperationTime = operation_time;
        reading_history.addHistoryItem(item);
        return item;
    }

    // Copies are taken synchronously so later in-memory edits cannot change what gets written. The
    // merge flag is captured at call time and fixes which write path the session takes. Empty
    // input starts no session.
    private void saveReadingHistoryChangeRequestsToCache(Collection<CloudReadingHistoryItem> change_requests) {
        if (!change_requests.isEmpty()) {
            ArrayList<CloudReadingHistoryItem> change_requests_for_cache = new ArrayList(change_requests.size());
            Iterator request_iterator = change_requests.iterator();

            while(request_iterator.hasNext()) {
                CloudReadingHistoryItem change_request = (CloudReadingHistoryItem)request_iterator.next();
                change_requests_for_cache.add(change_request.clone());
            }

            final LoginAccountInfo source_login_account_info = mLoginAccountInfo;
            // If a merge is still pending, the cache has not yet been absorbed into memory, so the
            // memory items cannot simply overwrite the cache rows.
            final boolean source_need_merge_data_from_cache = mNeedMergeDataFromCache;
            (new WebSession(BookshelfLocalSessionConfig.VALUE) {
                private final ReadingHistory mSessionReadingHistory = new ReadingHistory();

                protected void onSessionTry() throws Exception {
                    CloudReadingHistoryCache cache = new CloudReadingHistoryCache(source_login_account_info);
                    cache.upgradeVersion();
                    // Replays each change onto the cache's own items. Only the fields touched by
                    // the update methods change, and the other fields of a cached item keep their
                    // cached values. On success the rebuilt history is merged into memory.
                    if (source_need_merge_data_from_cache) {
                        mSessionReadingHistory.buildLocalReadingHistory(cache);
                        ArrayList<CloudReadingHistoryItem> items = new ArrayList(change_requests_for_cache.size());
                        Iterator copy_iterator = change_requests_for_cache.iterator();

                        while(true) {
                            while(copy_iterator.hasNext()) {
                                CloudReadingHistoryItem change_request = (CloudReadingHistoryItem)copy_iterator.next();
                                int book_source_type = change_request.mBookSourceType;
                                String book_id_at_cloud = change_request.mBookIdAtCloud;
                                long operation_time = change_request.mLocalOperationTime;
                                if (change_request.mIsDeleted) {
                                    items.add(updateReadingHistoryForRemove(mSessionReadingHistory, book_source_type, book_id_at_cloud, operation_time));
                                } else {
                                    items.add(updateReadingHistoryForRead(mSessionReadingHistory, book_source_type, book_id_at_cloud, change_request.mLastestReadingTime, operation_time));
                                }
                            }

                            // Writes every replayed item in one call after the loop.
                            cache.updateItems(items);
                            break;
                        }
                    } else {
                        // With the cache already merged, the in-memory clones are written as they
                        // are.
                        cache.updateItems(change_requests_for_cache);
                    }

                }

                // Only a session that built a history has something to merge, and only for the
                // account it started with.
                protected void onSessionSucceeded() {
                    if (source_login_account_info.isSameAccount(mLoginAccountInfo)) {
                        if (source_need_merge_data_from_cache) {
                            mergeDataFromCache(mSessionReadingHistory);
                        }

                    }
                }

                // A failed write is not reported; the in-memory change stays dirty.
                protected void onSessionFailed() {
                }
            }).open();
        }
    }

    // Starts execution only when this request is the sole entry; otherwise the running chain
    // reaches it. Without a user account, the listener fails at once with an empty message.
    public void syncDown(SyncDownReadingHistoryListener listener) {
        if (mLoginAccountInfo.isUserAccount()) {
            mSyncDownQueue.add(new Pair(mLoginAccountInfo, listener));
            if (mSyncDownQueue.size() == 1) {
                executeSyncDownQueue();
            }

        } else {
            listener.onFailed("");
        }
    }

    // Fails and drops head entries queued for an account other than the current one. For the first
    // matching entry, it reads the cache info and runs the two-stage sync. Every completion path
    // polls that head and calls this method again, so requests run strictly one after another. The
    // outer loop body runs only once.
    private void executeSyncDownQueue() {
        Pair<LoginAccountInfo, SyncDownReadingHistoryListener> head = null;

        while(true) {
            while(!mSyncDownQueue.isEmpty()) {
                head = (Pair)mSyncDownQueue.peek();
                // The matching head is left in the queue so that syncDown's size check sees a
                // request in flight.
                if (head.first.isSameAccount(mLoginAccountInfo)) {
                    break;
                }

                head.second.onFailed("");
                mSyncDownQueue.poll();
                head = null;
            }

            if (head != null) {
                final LoginAccountInfo target_login_account_info = head.first;
                final SyncDownReadingHistoryListener listener = head.second;
                (new WebSession(BookshelfLocalSessionConfig.VALUE) {
                    private CloudReadingHistoryInfo mLocalInfo;

                    // The info supplies mLatestSyncDownTime, which sets the request size for the
                    // cloud query.
                    protected void onSessionTry() throws Exception {
                        CloudReadingHistoryCache cache = new CloudReadingHistoryCache(target_login_account_info);
                        cache.upgradeVersion();
                        mLocalInfo = cache.queryInfo();
                    }

                    protected void onSessionSucceeded() {
                        // The account changed while the cache was being read, so the request fails
                        // without contacting the cloud.
                        if (!target_login_account_info.isSameAccount(mLoginAccountInfo)) {
                            listener.onFailed("");
                            executeNextSyncDown();
                        } else {
                            CloudReadingHistoryManager.this.syncDown(mLocalInfo, new SyncDownReadingHistoryListener() {
                                public void onOk(List<CloudReadingHistoryItem> delta_changes_from_cloud) {
                                    listener.onOk(delta_changes_from_cloud);
                                    executeNextSyncDown();
                                }

                                public void onFailed(String status_message) {
                                    listener.onFailed(status_message);
                                    executeNextSyncDown();
                                }
                            });
                        }
                    }

                    protected void onSessionFailed() {
                        listener.onFailed("");
                        executeNextSyncDown();
                    }

                    // Polls the finished head before examining the rest; polling first is what
                    // lets the next request be picked.
                    private void executeNextSyncDown() {
                        mSyncDownQueue.poll();
                        executeSyncDownQueue();
                    }
                }).open();
            }

            return;
        }
    }

    // First fetches recent cloud history, then merges it into the cache in a local session and
    // finally merges the cache into memory.
    private void syncDown(CloudReadingHistoryInfo input_local_info, final SyncDownReadingHistoryListener listener) {
        this.syncDownReadingHistoryFromCloud(input_local_info, new SyncDownReadingHistoryListener() {
            public void onOk(List<CloudReadingHistoryItem> newest_reading_history_from_cloud) {
                final LoginAccountInfo source_login_account_info = mLoginAccountInfo;
                (new WebSession(BookshelfLocalSessionConfig.VALUE) {
                    private final ReadingHistory mCloudReadingHistory = new ReadingHistory();
                    private final ReadingHistory mSessionReadingHistory = new ReadingHistory();
                    private ArrayList<CloudReadingHistoryItem> mDeltaChangesFromCloud = new ArrayList();

                    // Because this session rewrites the cache, a merge is forced so memory adopts
                    // the new contents. The bound is reset only if no merge was already pending,
                    // so an earlier pending bound is kept.
                    protected void onSessionOpen() {
                        super.onSessionOpen();
                        if (!mNeedMergeDataFromCache) {
                            mNeedMergeDataFromCache = true;
                            mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();
                        }

                    }

                    protected void onSessionTry() throws Exception {
                        // Indexes the cloud items so they can be looked up by source type and book
                        // id.
                        mCloudReadingHistory.buildReadingHistory(newest_reading_history_from_cloud);
                        CloudReadingHistoryCache cache = new CloudReadingHistoryCache(source_login_account_info);
                        cache.upgradeVersion();
                        // Re-read here because its sync time is updated and written back at the
                        // end of this step.
                        CloudReadingHistoryInfo local_info = cache.queryInfo();
                        mSessionReadingHistory.buildLocalReadingHistory(cache);
                        ArrayList<CloudReadingHistoryItem> delta_changes_from_cloud = new ArrayList();
                        Iterator cloud_iterator = mCloudReadingHistory.mReadingHistory.iterator();

                        CloudReadingHistoryItem local_history_item;
                        // For each cloud item, a missing local item takes the cloud item. A local
                        // tombstone loses only to a cloud reading time later than the local remove
                        // time: local removal at 5000 against a cloud read at 6000 lets the cloud
                        // win, while a cloud read at 4000 keeps the tombstone. Otherwise the later
                        // reading time wins, and on equal times the local item is kept.
                        while(cloud_iterator.hasNext()) {
                            CloudReadingHistoryItem cloud_history_item = (CloudReadingHistoryItem)cloud_iterator.next();
                            local_history_item = mSessionReadingHistory.getReadingHistoryItemOf(cloud_history_item.mBookSourceType, cloud_history_item.mBookIdAtCloud);
                            if (local_history_item == null) {
                                mSessionReadingHistory.addHistoryItem(cloud_history_item);
                                delta_changes_from_cloud.add(cloud_history_item);
                            } else if (local_history_item.mIsDeleted) {
                                if (local_history_item.mLocalOperationTime < cloud_history_item.mLastestReadingTime) {
                                    mSessionReadingHistory.removeHistoryItem(local_history_item);
                                    mSessionReadingHistory.addHistoryItem(cloud_history_item);
                                    delta_changes_from_cloud.add(cloud_history_item);
                                }
                            } else if (local_history_item.mLastestReadingTime < cloud_history_item.mLastestReadingTime) {
                                // The replacement also happens when the local item is dirty, and
                                // the cloud item that takes its place carries the cloud's fields.
                                mSessionReadingHistory.removeHistoryItem(local_history_item);
                                mSessionReadingHistory.addHistoryItem(cloud_history_item);
                                delta_changes_from_cloud.add(cloud_history_item);
                            }
                        }

                        // Persists additions and replacements before the pruning step.
                        cache.updateItems(delta_changes_from_cloud);
                        mDeltaChangesFromCloud.addAll(delta_changes_from_cloud);
                        // Finds the smallest cloud reading time, with 0 meaning unset; times 800,
                        // 500 and 900 give 500.
                        long min_lastest_reading_time = 0L;
                        Iterator min_iterator = mCloudReadingHistory.mReadingHistory.iterator();

                        while(min_iterator.hasNext()) {
                            local_history_item = (CloudReadingHistoryItem)min_iterator.next();
                            if (min_lastest_reading_time == 0L) {
                                min_lastest_reading_time = local_history_item.mLastestReadingTime;
                            } else if (min_lastest_reading_time > local_history_item.mLastestReadingTime) {
                                min_lastest_reading_time = local_history_item.mLastestReadingTime;
                            }
                        }

                        // An empty cloud result leaves 0, which becomes Long.MAX_VALUE so that no
                        // local item qualifies for pruning.
                        if (min_lastest_reading_time == 0L) {
                            min_lastest_reading_time = Long.MAX_VALUE;
                        }

                        // Local items within the cloud's time range but missing from the cloud were removed remotely
                        ArrayList<CloudReadingHistoryItem> local_items_need_to_be_removed = new ArrayList();
                        // Only clean, non-deleted items with a reading time at or above that
                        // minimum are pruned. With a minimum of 500, a clean local item read at
                        // 700 and missing from the cloud is removed, while one read at 400 lies
                        // outside the returned window and is kept. Dirty items wait for upload.
                        Iterator session_iterator = mSessionReadingHistory.mReadingHistory.iterator();

                        while(session_iterator.hasNext()) {
                            CloudReadingHistoryItem tmp = (CloudReadingHistoryItem)session_iterator.next();
                            if (!tmp.mIsDeleted && !tmp.mIsLocalDirty && tmp.mLastestReadingTime >= min_lastest_reading_time && mCloudReadingHistory.getReadingHistoryItemOf(tmp.mBookSourceType, tmp.mBookIdAtCloud) == null) {
                                local_items_need_to_be_removed.add(tmp);
                            }
                        }

                        if (!local_items_need_to_be_removed.isEmpty()) {
                            session_iterator = local_items_need_to_be_removed.iterator();

                            while(session_iterator.hasNext()) {
                                CloudReadingHistoryItem removed_item = (CloudReadingHistoryItem)session_iterator.next();
                                mSessionReadingHistory.removeHistoryItem(removed_item);
                            }

                            // Removed from the cache only after the in-memory session history is
                            // updated.
                            cache.deleteItems(local_items_need_to_be_removed);
                        }

                        // Pruned items join the same delta list as the cloud additions and
                        // replacements, with their fields unchanged.
                        mDeltaChangesFromCloud.addAll(local_items_need_to_be_removed);
                        // Recorded so that the next sync sizes its request from the time elapsed
                        // since now.
                        local_info.mLatestSyncDownTime = System.currentTimeMillis();
                        cache.updateInfo(local_info);
                    }

                    // Merges only for the unchanged account, then reports the combined delta.
                    protected void onSessionSucceeded() {
                        if (!source_login_account_info.isSameAccount(mLoginAccountInfo)) {
                            listener.onFailed("");
                        } else {
                            mergeDataFromCache(mSessionReadingHistory);
                            listener.onOk(mDeltaChangesFromCloud);
                        }
                    }

                    protected void onSessionFailed() {
                        listener.onFailed("");
                    }
                }).open();
            }

            public void onFailed(String status_message) {
                listener.onFailed(status_message);
            }
        });
    }

    // Requests one batch per supported source type and gathers the items of every returned batch
    // into a single list. A status code of 0 means success, and any other code fails with the
    // server's message.
    private void syncDownReadingHistoryFromCloud(CloudReadingHistoryInfo local_info, final SyncDownReadingHistoryListener listener) {
        final LoginAccountInfo target_login_account_info = mLoginAccountInfo;
        (new ReloginSession(target_login_account_info.mAccountUuid, BookshelfCloudSessionConfig.VALUE) {
            private WebQueryResult<HashMap<Integer, ResultOfReadingHistorySyncDown>> mWebResult;
            private List<CloudReadingHistoryItem> mDeltaChangesFromCloud;

            public void onTry() throws Exception {
                DkCloudBookshelfWebService bookshelf_service = new DkCloudBookshelfWebService(this, target_login_account_info);
                List<ParamOfReadingHistorySyncDown> input_cloud_book_infos = new ArrayList(BookSourceType.mSupportedBookSourceTypes.length);
                long elapsed_time_after_last_sync = System.currentTimeMillis() - local_info.mLatestSyncDownTime;
                int[] supported_types = BookSourceType.mSupportedBookSourceTypes;
                int type_count = supported_types.length;

                // The count grows by 100 for each whole 864000000 ms elapsed since the last sync
                // down, starting at 200. For example, 1000000000 ms gives 300, and 2600000000 ms
                // would give 500 and is capped at 500.
                for(int index = 0; index < type_count; ++index) {
                    int book_source_type = supported_types[index];
                    ParamOfReadingHistorySyncDown tmp = new ParamOfReadingHistorySyncDown();
                    tmp.mBookSourceType = book_source_type;
                    // Ask for more items the longer it has been since the last sync, capped at 500
                    tmp.mCount = (int)(elapsed_time_after_last_sync / 864000000L) * 100 + 200;
                    if (tmp.mCount > 500) {
                        tmp.mCount = 500;
                    }

                    input_cloud_book_infos.add(tmp);
                }

                mWebResult = bookshelf_service.syncDownReadingHistory(input_cloud_book_infos);
                // Items are collected only on status 0; the map values hold one batch per source
                // type.
                if (mWebResult.mStatusCode == 0) {
                    mDeltaChangesFromCloud = new ArrayList();
                    Iterator result_iterator = ((HashMap)mWebResult.mValue).values().iterator();

                    while(result_iterator.hasNext()) {
                        ResultOfReadingHistorySyncDown tmp = (ResultOfReadingHistorySyncDown)result_iterator.next();
                        mDeltaChangesFromCloud.addAll(tmp.mReadingHistory);
                    }
                }

            }

            // Stale-account results are rejected even when the call succeeded.
            public void onSucceed() {
                if (!target_login_account_info.isSameAccount(mLoginAccountInfo)) {
                    listener.onFailed("");
                } else if (mWebResult.mStatusCode != 0) {
                    listener.onFailed(mWebResult.mStatusMessage);
                } else {
                    listener.onOk(mDeltaChangesFromCloud);
                }
            }

            public void onFail(String error) {
                listener.onFailed(error);
            }

            // Asks ReloginSession to retry when the status code is 1.
            public boolean retryOnCondition() {
                return mWebResult.mStatusCode == 1;
            }

            // Updates the shared account, so the isSameAccount check in onSucceed compares against
            // this new value.
            public void onAccountChange(Account account) {
                mLoginAccountInfo = new LoginAccountInfo(account);
            }
        }).open();
    }

    // Queued like syncDown. The MyCloudBooksInfo is kept with the request and limits which dirty
    // items are uploaded.
    public void syncUp(MyCloudBooksInfo mMyCloudBooksInfo, SyncUpReadingHistoryListener listener) {
        if (mLoginAccountInfo.isUserAccount()) {
            mSyncUpQueue.add(new SyncUpQueueItem(mLoginAccountInfo, mMyCloudBooksInfo, listener));
            if (mSyncUpQueue.size() == 1) {
                executeSyncUpQueue();
            }

        } else {
            listener.onFailed("");
        }
    }

    // Same draining pattern as executeSyncDownQueue. The local session builds the book map and, if
    // a merge was pending when it started, loads the cache. The success callback merges, then
    // uploads clones of the qualifying dirty items.
    private void executeSyncUpQueue() {
        SyncUpQueueItem head = null;

        while(true) {
            while(!mSyncUpQueue.isEmpty()) {
                head = mSyncUpQueue.peek();
                if (head.mLoginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                    break;
                }

                head.mListener.onFailed("");
                mSyncUpQueue.poll();
                head = null;
            }

            if (head != null) {
                final LoginAccountInfo target_login_account_info = head.mLoginAccountInfo;
                final MyCloudBooksInfo target_my_cloud_books_info = head.mMyCloudBooksInfo;
                final SyncUpReadingHistoryListener listener = head.mListener;
                final boolean source_need_merge_data_from_cache = mNeedMergeDataFromCache;
                (new WebSession(BookshelfLocalSessionConfig.VALUE) {
                    private ReadingHistory mSessionReadingHistory = new ReadingHistory();

                    protected void onSessionTry() throws Exception {
                        // buildMap runs in the try step, before isMyCloudBook is used in the
                        // success callback.
                        target_my_cloud_books_info.buildMap();
                        CloudReadingHistoryCache cache = new CloudReadingHistoryCache(target_login_account_info);
                        cache.upgradeVersion();
                        if (source_need_merge_data_from_cache) {
                            mSessionReadingHistory.buildLocalReadingHistory(cache);
                        }

                    }

                    protected void onSessionSucceeded() {
                        if (!target_login_account_info.isSameAccount(mLoginAccountInfo)) {
                            listener.onFailed("");
                            executeNextSyncUp();
                        } else {
                            if (source_need_merge_data_from_cache) {
                                mergeDataFromCache(mSessionReadingHistory);
                            }

                            ArrayList<CloudReadingHistoryItem> local_dirty_items = new ArrayList();
                            Iterator local_iterator = mLocalReadingHistory.mReadingHistory.iterator();

                            while(local_iterator.hasNext()) {
                                CloudReadingHistoryItem item = (CloudReadingHistoryItem)local_iterator.next();
                                // Dirty items not recognized by the MyCloudBooksInfo stay dirty
                                // and wait for a later sync.
                                if (item.mIsLocalDirty && target_my_cloud_books_info.isMyCloudBook(item.mBookSourceType, item.mBookIdAtCloud)) {
                                    local_dirty_items.add(item.clone());
                                }
                            }

                            // With nothing to upload, the request succeeds without a cloud call.
                            if (local_dirty_items.size() > 0) {
                                CloudReadingHistoryManager.this.syncUp(local_dirty_items, new SyncUpReadingHistoryListener() {
                                    public void onOk() {
                                        listener.onOk();
                                        executeNextSyncUp();
                                    }

                                    public void onFailed(String status_message) {
                                        listener.onFailed(status_message);
                                        executeNextSyncUp();
                                    }
                                });
                            } else {
                                listener.onOk();
                                executeNextSyncUp();
                            }

                        }
                    }

                    protected void onSessionFailed() {
                        listener.onFailed("");
                        executeNextSyncUp();
                    }

                    // Removes the finished head, then continues with the next request.
                    private void executeNextSyncUp() {
                        mSyncUpQueue.poll();
                        executeSyncUpQueue();
                    }
                }).open();
            }

            return;
        }
    }

    // Uploads the given clones. On success, each in-memory item is settled only if its operation
    // type and time still match the uploaded clone, so an edit made during the upload stays dirty.
    private void syncUp(final List<CloudReadingHistoryItem> wait_to_sync, final SyncUpReadingHistoryListener listener) {
        if (wait_to_sync.isEmpty()) {
            listener.onOk();
        } else {
            this.syncUpLocalChangesToCloud(wait_to_sync, new SyncUpLocalChangesToCloudListener() {
                public void onOk() {
                    // Captured for the cache session, which must write to the account whose memory
                    // was just updated.
                    final LoginAccountInfo source_login_account_info = mLoginAccountInfo;
                    List<CloudReadingHistoryItem> tmp = new ArrayList(wait_to_sync.size());
                    Iterator sync_iterator = wait_to_sync.iterator();

                    while(sync_iterator.hasNext()) {
                        CloudReadingHistoryItem change_request = (CloudReadingHistoryItem)sync_iterator.next();
                        CloudReadingHistoryItem local_item = mLocalReadingHistory.getReadingHistoryItemOf(change_request.mBookSourceType, change_request.mBookIdAtCloud);
                        // Only apply if the local item was not changed again while syncing
                        if (local_item != null && local_item.mLocalOperationType == change_request.mLocalOperationType && local_item.mLocalOperationTime == change_request.mLocalOperationTime) {
                            // A read becomes clean with type 0; a remove tombstone is dropped from
                            // memory. The clone taken next records that outcome for the cache.
                            if (local_item.mLocalOperationType == 1) {
                                local_item.mIsLocalDirty = false;
                                local_item.mLocalOperationType = 0;
                            } else if (local_item.mLocalOperationType == 2) {
                                mLocalReadingHistory.removeHistoryItem(local_item);
                            }

                            tmp.add(local_item.clone());
                        }
                    }

                    // The cache session works on this copy.
                    final ArrayList<CloudReadingHistoryItem> applied_changes = new ArrayList(tmp);
                    (new WebSession(BookshelfLocalSessionConfig.VALUE) {
                        // Type 0 rows are updated in place and type 2 rows are deleted; an empty
                        // list only upgrades the cache version.
                        protected void onSessionTry() throws Exception {
                            CloudReadingHistoryCache cache = new CloudReadingHistoryCache(source_login_account_info);
                            cache.upgradeVersion();
                            if (!applied_changes.isEmpty()) {
                                Iterator applied_iterator = applied_changes.iterator();

                                while(true) {
                                    while(applied_iterator.hasNext()) {
                                        CloudReadingHistoryItem applied_change = (CloudReadingHistoryItem)applied_iterator.next();
                                        if (applied_change.mLocalOperationType == 0) {
                                            cache.updateItem(applied_change);
                                        } else if (applied_change.mLocalOperationType == 2) {
                                            cache.deleteItem(applied_change);
                                        }
                                    }

                                    return;
                                }
                            }
                        }

                        // Reports success once the cache matches the settled memory state.
                        protected void onSessionSucceeded() {
                            listener.onOk();
                        }

                        protected void onSessionFailed() {
                            listener.onFailed("");
                        }
                    }).open();
                }

                public void onFailed(String status_message) {
                    listener.onFailed(status_message);
                }
            });
        }
    }

    // Groups changes into one parameter per source type; changes of types 1, 1 and 2 become two
    // parameters. The result and retry handling match syncDownReadingHistoryFromCloud.
    private void syncUpLocalChangesToCloud(final List<CloudReadingHistoryItem> wait_to_sync, final SyncUpLocalChangesToCloudListener listener) {
        final LoginAccountInfo target_login_account_info = mLoginAccountInfo;
        (new ReloginSession(target_login_account_info.mAccountUuid, BookshelfCloudSessionConfig.VALUE) {
            private WebQueryResult<Void> mWebResult;

            public void onTry() throws Exception {
                DkCloudBookshelfWebService bookshelf_service = new DkCloudBookshelfWebService(this, target_login_account_info);
                HashMap<Integer, ParamOfReadingHistorySyncUp> input_changes = new HashMap();
                Iterator change_iterator = wait_to_sync.iterator();

                while(change_iterator.hasNext()) {
                    CloudReadingHistoryItem change = (CloudReadingHistoryItem)change_iterator.next();
                    ParamOfReadingHistorySyncUp tmp = input_changes.get(change.mBookSourceType);
                    if (tmp == null) {
                        tmp = new ParamOfReadingHistorySyncUp();
                        tmp.mBookSourceType = change.mBookSourceType;
                        tmp.mChanges = new ArrayList();
                        input_changes.put(change.mBookSourceType, tmp);
                    }

                    tmp.mChanges.add(change);
                }

                mWebResult = bookshelf_service.syncUpReadingHistory(input_changes.values());
            }

            public void onSucceed() {
                if (!target_login_account_info.isSameAccount(mLoginAccountInfo)) {
                    listener.onFailed("");
                } else if (mWebResult.mStatusCode != 0) {
                    listener.onFailed(mWebResult.mStatusMessage);
                } else {
                    listener.onOk();
                }
            }

            public void onFail(String error) {
                listener.onFailed(error);
            }

            // Status 1 asks ReloginSession to retry, as in the sync-down call.
            public boolean retryOnCondition() {
                return mWebResult.mStatusCode == 1;
            }

            // Updates the shared account, so the check in onSucceed compares against this new
            // value.
            public void onAccountChange(Account account) {
                mLoginAccountInfo = new LoginAccountInfo(account);
            }
        }).open();
    }

    // Keeps four views of the same items: the full list including tombstones, the effective list
    // of non-deleted items, and two maps keyed by source type and then book id. An item is in the
    // effective views only if it was not deleted when added, so mIsDeleted must not change while
    // the item is held here. The update methods remove first, change the item, then add it back.
    private static class ReadingHistory {
        public final ArrayList<CloudReadingHistoryItem> mReadingHistory;
        public final ArrayList<CloudReadingHistoryItem> mEffectiveReadingHistory;
        @SuppressLint({"UseSparseArrays"})
        public final HashMap<Integer, HashMap<String, CloudReadingHistoryItem>> mReadingHistoryMap;
        public final HashMap<Integer, HashMap<String, CloudReadingHistoryItem>> mEffectiveReadingHistoryMap;

        private ReadingHistory() {
            mReadingHistory = new ArrayList();
            mEffectiveReadingHistory = new ArrayList();
            mReadingHistoryMap = new HashMap();
            mEffectiveReadingHistoryMap = new HashMap();
        }

        /**
         * Replaces the contents with whatever the cache returns.
         */
        public void buildLocalReadingHistory(CloudReadingHistoryCache cache) {
            Collection<CloudReadingHistoryItem> items = cache.queryItems();
            this.buildReadingHistory(items);
        }

        /**
         * Clears all four views before rebuilding. If two items share a key, both stay in the list
         * and the later one wins in the maps.
         */
        public void buildReadingHistory(Collection<CloudReadingHistoryItem> items) {
            mReadingHistory.clear();
            mReadingHistoryMap.clear();
            mEffectiveReadingHistory.clear();
            mEffectiveReadingHistoryMap.clear();
            mReadingHistory.addAll(items);
            Iterator item_iterator = mReadingHistory.iterator();

            while(item_iterator.hasNext()) {
                CloudReadingHistoryItem item = (CloudReadingHistoryItem)item_iterator.next();
                HashMap<String, CloudReadingHistoryItem> map = (HashMap)mReadingHistoryMap.get(item.mBookSourceType);
                if (map == null) {
                    map = new HashMap();
                    mReadingHistoryMap.put(item.mBookSourceType, map);
                }

                ((HashMap)map).put(item.mBookIdAtCloud, item);
                if (!item.mIsDeleted) {
                    mEffectiveReadingHistory.add(item);
                    map = (HashMap)mEffectiveReadingHistoryMap.get(item.mBookSourceType);
                    if (map == null) {
                        map = new HashMap();
                        mEffectiveReadingHistoryMap.put(item.mBookSourceType, map);
                    }

                    ((HashMap)map).put(item.mBookIdAtCloud, item);
                }
            }

        }

        /**
         * Appends without checking for duplicates; callers remove any existing item for the key
         * first.
         */
        public void addHistoryItem(CloudReadingHistoryItem item) {
            mReadingHistory.add(item);
            HashMap<String, CloudReadingHistoryItem> map = (HashMap)mReadingHistoryMap.get(item.mBookSourceType);
            if (map == null) {
                map = new HashMap();
                mReadingHistoryMap.put(item.mBookSourceType, map);
            }

            ((HashMap)map).put(item.mBookIdAtCloud, item);
            if (!item.mIsDeleted) {
                mEffectiveReadingHistory.add(item);
                map = (HashMap)mEffectiveReadingHistoryMap.get(item.mBookSourceType);
                if (map == null) {
                    map = new HashMap();
                    mEffectiveReadingHistoryMap.put(item.mBookSourceType, map);
                }

                ((HashMap)map).put(item.mBookIdAtCloud, item);
            }

        }

        /**
         * Uses the item's current mIsDeleted flag to decide whether the effective views need
         * updating as well.
         */
        public void removeHistoryItem(CloudReadingHistoryItem item) {
            mReadingHistory.remove(item);
            HashMap<String, CloudReadingHistoryItem> map = (HashMap)mReadingHistoryMap.get(item.mBookSourceType);
            if (map != null) {
                map.remove(item.mBookIdAtCloud);
            }

            if (!item.mIsDeleted) {
                mEffectiveReadingHistory.remove(item);
                map = (HashMap)mEffectiveReadingHistoryMap.get(item.mBookSourceType);
                if (map != null) {
                    map.remove(item.mBookIdAtCloud);
                }
            }

        }

        /**
         * Includes tombstones; returns null when the source type or the book id is unknown.
         */
        public CloudReadingHistoryItem getReadingHistoryItemOf(int book_source_type, String book_id_at_cloud) {
            HashMap<String, CloudReadingHistoryItem> map = (HashMap)mReadingHistoryMap.get(book_source_type);
            return map == null ? null : map.get(book_id_at_cloud);
        }

        /**
         * Non-deleted items only; returns null when no effective item exists for the key.
         */
        public CloudReadingHistoryItem getEffectiveReadingHistoryItemOf(int book_source_type, String book_id_at_cloud) {
            HashMap<String, CloudReadingHistoryItem> map = (HashMap)mEffectiveReadingHistoryMap.get(book_source_type);
            return map == null ? null : map.get(book_id_at_cloud);
        }
    }

    // Used internally for the upload step, before the local settle-and-cache step runs.
    private interface SyncUpLocalChangesToCloudListener {
        void onOk();

        void onFailed(String status_message);
    }

    // A queued sync-up request: the account at enqueue time, the book filter and the caller's
    // listener.
    private static class SyncUpQueueItem {
        public final LoginAccountInfo mLoginAccountInfo;
        public final MyCloudBooksInfo mMyCloudBooksInfo;
        public final SyncUpReadingHistoryListener mListener;

        public SyncUpQueueItem(LoginAccountInfo login_account_info, MyCloudBooksInfo my_cloud_books_info, SyncUpReadingHistoryListener listener) {
            mLoginAccountInfo = login_account_info;
            mMyCloudBooksInfo = my_cloud_books_info;
            mListener = listener;
        }
    }

    // Receives the result of a queued syncUp; failures carry the server message or an empty
    // string.
    public interface SyncUpReadingHistoryListener {
        void onOk();

        void onFailed(String status_message);
    }

    // Receives the delta a sync down produced: cloud additions or replacements followed by pruned
    // local items.
    public interface SyncDownReadingHistoryListener {
        void onOk(List<CloudReadingHistoryItem> delta_changes);

        void onFailed(String status_message);
    }

    // Receives the result of queryReadingHistoryFromCache; a result loaded for a previous account
    // is reported as onFailed.
    public interface QueryCloudReadingHistoryListener {
        void onOk();

        void onFailed();
    }
}
