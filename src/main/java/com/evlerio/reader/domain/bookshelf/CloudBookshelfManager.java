/*
 * Keeps an in-memory shelf of cloud book items for the logged-in user account, records local add,
 * move and delete requests on it, writes them to CloudBookshelfCache, and reconciles them with the
 * cloud through DkCloudBookshelfWebService. A local request edits mLocalCloudBookshelf first and
 * is then persisted in a WebSession. Sync-down and sync-up requests are queued and run one at a
 * time. Whenever a cache snapshot is loaded, mergeDataFromCache swaps it in for the in-memory
 * shelf and replays the dirty edits made after mPendingMergedLocalChangeLowerTime. Most
 * asynchronous steps capture the account first and discard their result if the account changed
 * meanwhile.
 */
package com.evlerio.reader.domain.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.ReloginSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/** 云书架管理器. */
@SuppressLint("UseSparseArrays")
public class CloudBookshelfManager implements Singleton {
    //////////////////////////////////////////////////////////////////////////
    // 单例实现
    /////////////////////////////////////////////////////////////////////////

    private static final SingletonWrapper<CloudBookshelfManager> sWrapper =
            new SingletonWrapper<CloudBookshelfManager>();


    /**
     * Builds the one manager and stores it in the wrapper. get() can only return a manager after
     * this has run, so startup has to come before any caller uses get().
     */
    public static void startup(Context context) {
        sWrapper.set(new CloudBookshelfManager(context));
    }


    public static CloudBookshelfManager get() {
        return sWrapper.get();
    }

    //////////////////////////////////////////////////////////////////////////
    // 成员变量
    //////////////////////////////////////////////////////////////////////////

    private final Context mContext;

    /**
     * Snapshot of the current account. It is replaced on login, set to LoginAccountInfo.Empty on
     * logoff, and replaced by onAccountChange inside relogin sessions. Asynchronous work copies it
     * before starting and compares against it with isSameAccount afterwards to detect an account
     * switch.
     */
    private LoginAccountInfo mLoginAccountInfo;

    /**
     * The shelf that every request edits and every lookup reads. mergeDataFromCache replaces it
     * wholesale with a cache snapshot, and logoff replaces it with an empty shelf. Code holding a
     * reference to the old instance keeps seeing the old contents.
     */
    private CloudBookshelf mLocalCloudBookshelf = new CloudBookshelf();
    /**
     * True while the in-memory shelf still has to be replaced by a cache snapshot. It is set at
     * account initialisation, on logoff and when a sync-down cache session opens. Only the last
     * step of mergeDataFromCache clears it.
     */
    private boolean mNeedMergeDataFromCache = true;
    /**
     * Lower bound on the local operation times that mergeDataFromCache replays. It moves to the
     * current time each time a merge becomes pending, so only edits made after that moment are
     * carried onto the next snapshot.
     */
    private long mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();

    /**
     * Pending sync-down requests. The head stays in the queue while its session runs and is
     * removed only when that session finishes, so a size of one right after adding means nothing
     * is running yet.
     */
    private final LinkedList<SyncDownParams> mSyncDownQueue = new LinkedList<SyncDownParams>();

    /**
     * Pending sync-up requests. They are handled with the same head-stays-until-done rule as the
     * sync-down queue.
     */
    private final LinkedList<SyncUpQueueItem> mSyncUpQueue = new LinkedList<SyncUpQueueItem>();

    //////////////////////////////////////////////////////////////////////////
    // 构造函数
    //////////////////////////////////////////////////////////////////////////

    private CloudBookshelfManager(Context context) {
        mContext = context;

        // The account is taken at construction, but no cache load starts until the deferred
        // callback below runs.
        mLoginAccountInfo = new LoginAccountInfo(AccountManager.get().getUserAccount());

        // Both the first cache load and the listener registration wait for runPreReady. Account
        // events that happen before that callback are therefore not seen by this manager.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                initializeForAccount();

                AccountManager.get().addAccountListener(new AccountListener() {
                    @Override
                    public void onAccountDetailChanged(BaseAccount account) {
                    }


                    @Override
                    public void onAccountLoginedTopHalf(BaseAccount account) {
                        // The new account replaces the old snapshot before initializeForAccount
                        // runs. That method and the cache query it starts both read
                        // mLoginAccountInfo, so the order matters.
                        mLoginAccountInfo = new LoginAccountInfo(account);

                        initializeForAccount();
                    }


                    @Override
                    public void onAccountLoginedBottomHalf(BaseAccount account) {
                    }


                    @Override
                    public void onAccountLogoff(BaseAccount account) {
                        // Only a user account owns a cache. Its info is captured before the fields
                        // are reset below, so the session upgrades the storage of the account that
                        // is logging off rather than the empty one.
                        if (mLoginAccountInfo.isUserAccount()) {
                            final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

                            new WebSession(BookshelfLocalSessionConfig.VALUE) {
                                @Override
                                protected void onSessionTry() throws Exception {
                                    // 升级存储结构。
                                    CloudBookshelfCache cloudBookshelfCache =
                                            new CloudBookshelfCache(loginAccountInfo);
                                    cloudBookshelfCache.upgradeVersion();
                                }


                                @Override
                                protected void onSessionSucceeded() {
                                }


                                @Override
                                protected void onSessionFailed() {
                                }
                            }.open();
                        }

                        // The reset happens at once, not when the session ends. Requests arriving
                        // during logoff therefore see a non-user account and return early, and the
                        // previous user's items leave memory immediately.
                        mLoginAccountInfo = LoginAccountInfo.Empty;

                        mNeedMergeDataFromCache = true;
                        mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();
                        mLocalCloudBookshelf = new CloudBookshelf();
                    }
                });
            }
        });
    }


    /**
     * Marks the shelf as needing a cache merge and moves the replay bound to now. For a user
     * account it also starts a cache load without a listener; that load merges as soon as it
     * succeeds.
     */
    private void initializeForAccount() {
        mNeedMergeDataFromCache = true;
        mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();
        if (mLoginAccountInfo.isUserAccount()) {
            queryItemsFromCache(null, true);
        }
    }


    /**
     * Swaps a cache snapshot in for the in-memory shelf. It then replays onto the snapshot each
     * dirty item of the old shelf whose operation time is at or after the lower bound, using the
     * same helpers that recorded it. For example, with a bound of 1000, a move made at 1200 is
     * replayed and a dirty item from 900 is not. It does nothing once a merge is done, so when
     * several loads finish in turn, only the first one merges.
     */
    private void mergeDataFromCache(CloudBookshelf cache) {
        if (!mNeedMergeDataFromCache) {
            return;
        }

        // The cache snapshot replaces the in-memory shelf. The replay below re-applies changes
        // from the previous in-memory shelf onto the snapshot.
        CloudBookshelf previousCloudBookshelf = mLocalCloudBookshelf;
        mLocalCloudBookshelf = cache;

        for (CloudBookshelfItem item : previousCloudBookshelf.mCloudBookshelfItems) {
            // Older dirty items are not replayed, because each local request is also written to
            // the cache and so should already be part of a snapshot taken after it.
            if (item.mIsLocalDirty && item.mLocalOperationTime >= mPendingMergedLocalChangeLowerTime) {
                int bookSourceType = item.mBookSourceType;
                String bookIdAtCloud = item.mBookIdAtCloud;
                // The stored category becomes the target and the original operation time is passed
                // through, so the replayed item keeps the time it was first made at rather than a
                // new one.
                if (item.mLocalOperationType == 1) {
                    String targetCategory = item.mBookCategory;
                    updateCloudBookshelfItemForAdd(
                            mLocalCloudBookshelf,
                            bookSourceType,
                            bookIdAtCloud,
                            targetCategory,
                            item.mLocalOperationTime);
                } else if (item.mLocalOperationType == 2) {
                    String targetCategory = item.mBookCategory;
                    updateCloudBookshelfItemForMove(
                            mLocalCloudBookshelf,
                            bookSourceType,
                            bookIdAtCloud,
                            targetCategory,
                            item.mLocalOperationTime);
                } else if (item.mLocalOperationType == 3) {
                    updateCloudBookshelfItemForDelete(
                            mLocalCloudBookshelf,
                            bookSourceType,
                            bookIdAtCloud,
                            item.mLocalOperationTime);
                }
            }
        }

        // Clearing the flag last means later queryItemsFromCache calls answer at once. Later save
        // and sync-up sessions also stop rebuilding a snapshot from the cache.
        mNeedMergeDataFromCache = false;
    }

    //////////////////////////////////////////////////////////////////////////
    // 查询账号的书架信息
    //////////////////////////////////////////////////////////////////////////

    /**
     * 返回账号的书架项，包含本地操作的结果。
     *
     * @return 返回账号对应的书架项列表，只返回有效的项(没有被删除的项)。
     */
    public List<CloudBookshelfItem> getCloudBookshelfItems() {
        // Returns the shelf's own list of live items, not a copy. It changes as later requests
        // edit the shelf. After a merge or logoff replaces the shelf, a list returned earlier
        // belongs to the old shelf and no longer tracks the current one.
        return mLocalCloudBookshelf.mEffectiveCloudBookshelfItems;
    }


    /**
     * Looks only among live items. A book whose item is recorded as deleted returns null here,
     * even though that item is still kept for syncing.
     */
    public CloudBookshelfItem getCloudBookshelfItemOf(
            int bookSourceType,
            String bookIdAtCloud) {
        return mLocalCloudBookshelf.getEffectiveCloudBookshelfItemOf(
                bookSourceType,
                bookIdAtCloud);
    }


    /**
     * Callback for queryItemsFromCache. onOk also fires immediately when there is no user account
     * or the merge has already happened.
     */
    public interface QueryCloudBookshelfItemsListener {
        /**
         * 缓存中的数据查询成功。
         */
        void onOk();


        /**
         * 缓存中的数据查询失败。
         */
        void onFailed();
    }


    /**
     * 异步从缓存查询书架项，并与本地操作的结果合并。
     */
    public void queryItemsFromCache(QueryCloudBookshelfItemsListener listener) {
        queryItemsFromCache(listener, false);
    }


    /**
     * Loads the account's items from the cache in a WebSession and merges them on success. Without
     * a user account, or once the merge is done, it reports onOk without touching the cache. A
     * success that arrives after an account switch is reported as onFailed and merges nothing.
     */
    private void queryItemsFromCache(
            final QueryCloudBookshelfItemsListener listener,
            final boolean updateDataNow) {
        if (!mLoginAccountInfo.isUserAccount()) {
            if (listener != null) {
                listener.onOk();
            }
            return;
        }

        // 已经合并过缓存数据。
        if (!mNeedMergeDataFromCache) {
            if (listener != null) {
                listener.onOk();
            }
            return;
        }

        // Captured so the session reads the cache of the account that asked, and so the success
        // callback can detect whether the account changed in between.
        final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

        new WebSession(BookshelfLocalSessionConfig.VALUE) {
            // Filled from the cache in onSessionTry and passed to mergeDataFromCache only in the
            // success callback, so the in-memory shelf is never half-built.
            private final CloudBookshelf mSessionCloudBookshelf = new CloudBookshelf();

            @Override
            protected void onSessionTry() throws Exception {
                CloudBookshelfCache cloudBookshelfCache =
                        new CloudBookshelfCache(loginAccountInfo);
                // 升级存储结构。
                cloudBookshelfCache.upgradeVersion();

                // 初始化数据。
                mSessionCloudBookshelf.buildLocalCloudBookshelf(cloudBookshelfCache);
            }


            @Override
            protected void onSessionSucceeded() {
                // 当前帐号发生变化了。
                if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                }

                // If another load or save merged first, mergeDataFromCache returns early and this
                // snapshot is dropped.
                mergeDataFromCache(mSessionCloudBookshelf);

                if (listener != null) {
                    listener.onOk();
                }
            }


            @Override
            protected void onSessionFailed() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }.open();
    }

    //////////////////////////////////////////////////////////////////////////
    // 书架操作请求
    //////////////////////////////////////////////////////////////////////////

    public void requestAddBook(
            final int bookSourceType,
            final String bookIdAtCloud,
            final String targetCategory) {
        // A null category is stored as an empty string, so the update helpers and the cache never
        // receive null for an add.
        final String finalTargetCategory = (targetCategory == null ? "" : targetCategory);

        // The account check and the edit happen inside the posted runnable. Whether the request is
        // recorded is therefore decided by the account at run time, not at call time.
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (!mLoginAccountInfo.isUserAccount()) {
                    return;
                }

                // A source type of -1 is dropped without recording anything.
                if (bookSourceType == -1) {
                    return;
                }

                // The current time becomes both the client-modified time and the local operation
                // time of the item. Sync-down later compares it with the cloud's client time to
                // decide which side wins.
                CloudBookshelfItem cloudBookshelfItem = updateCloudBookshelfItemForAdd(
                        mLocalCloudBookshelf,
                        bookSourceType,
                        bookIdAtCloud,
                        finalTargetCategory,
                        System.currentTimeMillis());
                // The in-memory change is visible before the cache write starts. If that write
                // fails, nothing rolls the in-memory item back.
                saveCloudBookshelfChangeRequestsToCache(Arrays.asList(cloudBookshelfItem));
            }
        });
    }


    public void requestRemoveBook(
            final int bookSourceType,
            final String bookIdAtCloud) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (!mLoginAccountInfo.isUserAccount()) {
                    return;
                }

                if (bookSourceType == -1) {
                    return;
                }

                // The delete is recorded even when the book is not on the local shelf; the helper
                // then creates a deleted placeholder item for it.
                CloudBookshelfItem cloudBookshelfItem = updateCloudBookshelfItemForDelete(
                        mLocalCloudBookshelf,
                        bookSourceType,
                        bookIdAtCloud,
                        System.currentTimeMillis());
                saveCloudBookshelfChangeRequestsToCache(Arrays.asList(cloudBookshelfItem));
            }
        });
    }


    /**
     * 将指定类型和ID的书移动到指定分类。每本书单独处理，都生成自己的CloudBookshelfItem。
     *
     * @param targetCategory 目标分类。
     * @param books          多本书的ID。每个元素中的First是书的类型，Second是书的ID。
     */
    public void requestMoveBooks(
            String targetCategory,
            final Collection<Pair<Integer, String>> books) {
        // As with a single add, a null category becomes an empty string before the runnable
        // captures it.
        final String finalTargetCategory = (targetCategory == null ? "" : targetCategory);

        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (!mLoginAccountInfo.isUserAccount()) {
                    return;
                }

                // Each book gets its own timestamp and item, and all changed items go to the cache
                // in a single save session. Entries with source type -1 are left out; a batch made
                // only of those produces an empty list, and the save then returns early.
                ArrayList<CloudBookshelfItem> changedCloudBookshelfItems =
                        new ArrayList<CloudBookshelfItem>(books.size());
                for (Pair<Integer, String> bookInfo : books) {
                    int bookSourceType = bookInfo.first;
                    String bookIdAtCloud = bookInfo.second;
                    if (bookSourceType == -1) {
                        continue;
                    }

                    CloudBookshelfItem cloudBookshelfItem = updateCloudBookshelfItemForMove(
                            mLocalCloudBookshelf,
                            bookSourceType,
                            bookIdAtCloud,
                            finalTargetCategory,
                            System.currentTimeMillis());
                    changedCloudBookshelfItems.add(cloudBookshelfItem);
                }

                saveCloudBookshelfChangeRequestsToCache(changedCloudBookshelfItems);
            }
        });
    }


    /**
     * 将指定类型和ID的书移动到指定分类。
     *
     * @param targetCategory 目标分类。
     * @param books          多本书的ID。每个元素中的First是书的类型，Second是书的ID。
     */
    public void requestMoveBooks(
            String targetCategory,
            Pair<Integer, String>... books) {
        // Wraps the varargs array in a list and delegates, so a call with no books records
        // nothing.
        requestMoveBooks(targetCategory, Arrays.asList(books));
    }


    /**
     * 操作的数据实体类。
     */
    public static class OperationData {
    }


    /**
     * Payload of an add, operation type 1. requestOperations reads only the target category from
     * it.
     */
    public static class AddOperationData extends OperationData {
        public String mTargetCategory;
    }


    /**
     * Payload of a move, operation type 2. requestOperations reads only mTargetCategory from it.
     */
    public static class MoveOperationData extends OperationData {
        public String mSourceCategory;
        public String mTargetCategory;
    }

    /**
     * One request for requestOperations. mOperationType chooses the handler: 1 add, 2 move, 3
     * delete, as set by the factory methods below. mOperationData must be the matching payload
     * class for that type.
     */
    public static class CloudBookshelfOperation {
        public int mOperationType;
        public int mBookSourceType;
        public String mBookIdAtCloud;
        public OperationData mOperationData;

        public static CloudBookshelfOperation makeAddOperation(
                int bookSourceType,
                String bookIdAtCloud,
                String targetCategory) {
            CloudBookshelfOperation operation = new CloudBookshelfOperation();
            operation.mBookSourceType = bookSourceType;
            operation.mBookIdAtCloud = bookIdAtCloud;
            operation.mOperationType = 1;
            AddOperationData addOperationData = new AddOperationData();
            addOperationData.mTargetCategory = targetCategory;
            operation.mOperationData = addOperationData;
            return operation;
        }


        public static CloudBookshelfOperation makeMoveOperation(
                int bookSourceType,
                String bookIdAtCloud,
                String sourceCategory,
                String targetCategory) {
            CloudBookshelfOperation operation = new CloudBookshelfOperation();
            operation.mBookSourceType = bookSourceType;
            operation.mBookIdAtCloud = bookIdAtCloud;
            operation.mOperationType = 2;
            MoveOperationData moveOperationData = new MoveOperationData();
            moveOperationData.mSourceCategory = sourceCategory;
            moveOperationData.mTargetCategory = targetCategory;
            operation.mOperationData = moveOperationData;
            return operation;
        }


        public static CloudBookshelfOperation makeDeleteOperation(
                int bookSourceType,
                String bookIdAtCloud) {
            CloudBookshelfOperation operation = new CloudBookshelfOperation();
            operation.mBookSourceType = bookSourceType;
            operation.mBookIdAtCloud = bookIdAtCloud;
            operation.mOperationType = 3;
            // A delete carries no payload, and requestOperations never reads one for type 3.
            operation.mOperationData = null;
            return operation;
        }
    }


    /**
     * 多种类型操作的提交。
     */
    public void requestOperations(final List<CloudBookshelfOperation> operations) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (!mLoginAccountInfo.isUserAccount()) {
                    return;
                }

                // Operations are applied in list order, each with its own timestamp. Two
                // operations on the same book act as successive edits of one item, and that same
                // item is then added to the change list twice.
                ArrayList<CloudBookshelfItem> changedCloudBookshelfItems =
                        new ArrayList<CloudBookshelfItem>(operations.size());
                for (CloudBookshelfOperation operation : operations) {
                    int bookSourceType = operation.mBookSourceType;
                    if (bookSourceType == -1) {
                        continue;
                    }
                    String bookIdAtCloud = operation.mBookIdAtCloud;
                    // The payload is cast by type, so a type 1 operation must carry
                    // AddOperationData and a type 2 operation MoveOperationData, or the cast
                    // throws inside the runnable. Types other than 1, 2 and 3 are skipped without
                    // effect.
                    if (operation.mOperationType == 1) {
                        String targetCategory =
                                ((AddOperationData) (operation.mOperationData)).mTargetCategory;
                        // A null target category is replaced by an empty string, the same rule the
                        // single-book requests use.
                        targetCategory = (targetCategory == null ? "" : targetCategory);
                        CloudBookshelfItem cloudBookshelfItem = updateCloudBookshelfItemForAdd(
                                mLocalCloudBookshelf,
                                bookSourceType,
                                bookIdAtCloud,
                                targetCategory,
                                System.currentTimeMillis());
                        changedCloudBookshelfItems.add(cloudBookshelfItem);
                    } else if (operation.mOperationType == 2) {
                        String targetCategory =
                                ((MoveOperationData) (operation.mOperationData)).mTargetCategory;
                        targetCategory = (targetCategory == null ? "" : targetCategory);

                        CloudBookshelfItem cloudBookshelfItem = updateCloudBookshelfItemForMove(
                                mLocalCloudBookshelf,
                                bookSourceType,
                                bookIdAtCloud,
                                targetCategory,
                                System.currentTimeMillis());
                        changedCloudBookshelfItems.add(cloudBookshelfItem);
                    } else if (operation.mOperationType == 3) {
                        CloudBookshelfItem cloudBookshelfItem = updateCloudBookshelfItemForDelete(
                                mLocalCloudBookshelf,
                                bookSourceType,
                                bookIdAtCloud,
                                System.currentTimeMillis());
                        changedCloudBookshelfItems.add(cloudBookshelfItem);
                    }
                }

                saveCloudBookshelfChangeRequestsToCache(changedCloudBookshelfItems);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////
    // 同步的基础数据实现
    //////////////////////////////////////////////////////////////////////////

    /**
     * 把书架变更请求保存到缓存。
     *
     * @param cloudBookshelfItems 用户操作之后生成的书架项。这些书架项会保存到缓存中，并在将来的同步中同步到云端。
     */
    private void saveCloudBookshelfChangeRequestsToCache(
            final Collection<CloudBookshelfItem> cloudBookshelfItems) {
        // Empty batches end here without opening a session; a move batch where every book had
        // source type -1 is one example.
        if (cloudBookshelfItems.isEmpty()) {
            return;
        }

        // Clones are taken before the session starts, so in-memory edits made to the same items
        // afterwards do not leak into what gets written to the cache.
        final ArrayList<CloudBookshelfItem> changeRequestCopies =
                new ArrayList<CloudBookshelfItem>(cloudBookshelfItems.size());
        for (CloudBookshelfItem cloudBookshelfItem : cloudBookshelfItems) {
            changeRequestCopies.add(cloudBookshelfItem.clone());
        }

        final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

        // The merge flag is read now. If memory still awaits a cache merge, its items may differ
        // from the cache, so the requests are replayed onto a fresh cache snapshot instead of
        // being written as they are.
        final boolean sessionNeedMergeDataFromCache = mNeedMergeDataFromCache;
        new WebSession(BookshelfLocalSessionConfig.VALUE) {
            private final CloudBookshelf mSessionCloudBookshelf = new CloudBookshelf();

            @Override
            protected void onSessionTry() throws Exception {
                final CloudBookshelfCache cloudBookshelfCache = new CloudBookshelfCache(loginAccountInfo);
                // 升级存储结构。
                cloudBookshelfCache.upgradeVersion();

                if (sessionNeedMergeDataFromCache) {
                    // 更新本地书架。
                    mSessionCloudBookshelf.buildLocalCloudBookshelf(cloudBookshelfCache);

                    ArrayList<CloudBookshelfItem> cloudBookshelfItemsNeedBeSaved =
                            new ArrayList<CloudBookshelfItem>(changeRequestCopies.size());
                    for (CloudBookshelfItem cloudBookshelfItem : changeRequestCopies) {
                        int bookSourceType = cloudBookshelfItem.mBookSourceType;
                        String bookIdAtCloud = cloudBookshelfItem.mBookIdAtCloud;
                        // Each clone's category and operation time are replayed through the same
                        // helpers, so the request is applied to whatever the cache holds. For
                        // example, an add on a book that the cache has as a dirty delete revives
                        // that cache item instead of creating a second one.
                        if (cloudBookshelfItem.mLocalOperationType == 1) {
                            String targetCategory = cloudBookshelfItem.mBookCategory;
                            CloudBookshelfItem item = updateCloudBookshelfItemForAdd(
                                    mSessionCloudBookshelf,
                                    bookSourceType,
                                    bookIdAtCloud,
                                    targetCategory,
                                    cloudBookshelfItem.mLocalOperationTime);
                            cloudBookshelfItemsNeedBeSaved.add(item);
                        } else if (cloudBookshelfItem.mLocalOperationType == 2) {
                            String targetCategory = cloudBookshelfItem.mBookCategory;
                            CloudBookshelfItem item = updateCloudBookshelfItemForMove(
                                    mSessionCloudBookshelf,
                                    bookSourceType,
                                    bookIdAtCloud,
                                    targetCategory,
                                    cloudBookshelfItem.mLocalOperationTime);
                            cloudBookshelfItemsNeedBeSaved.add(item);
                        } else if (cloudBookshelfItem.mLocalOperationType == 3) {
                            CloudBookshelfItem item = updateCloudBookshelfItemForDelete(
                                    mSessionCloudBookshelf,
                                    bookSourceType,
                                    bookIdAtCloud,
                                    cloudBookshelfItem.mLocalOperationTime);
                            cloudBookshelfItemsNeedBeSaved.add(item);
                        }
                    }
                    // The snapshot items, not the clones, are saved, because they carry the state
                    // that results from combining the request with the cache.
                    cloudBookshelfCache.updateItems(cloudBookshelfItemsNeedBeSaved);
                } else {
                    // Memory was already merged when the request was made, so the clones reflect
                    // the cache and are saved directly.
                    cloudBookshelfCache.updateItems(changeRequestCopies);
                }
            }


            @Override
            protected void onSessionSucceeded() {
                // 当前帐号发生变化了。
                if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                    return;
                }

                // The snapshot now contains these requests. Merging it brings memory in line with
                // the cache, and the merge's replay also re-applies any in-memory edits made after
                // the bound.
                if (sessionNeedMergeDataFromCache) {
                    mergeDataFromCache(mSessionCloudBookshelf);
                }
            }


            @Override
            protected void onSessionFailed() {
            }
        }.open();
    }


    /**
     * Records an add and returns the changed item. There are four cases. An unknown book gets a
     * new dirty item with operation 1 and cloud time 0. A dirty deleted item is revived. A dirty
     * live item takes the new category. A clean item becomes a move, operation 2, because the book
     * already exists. Both the client-modified time and the operation time are set to the given
     * time in every case.
     */
    private CloudBookshelfItem updateCloudBookshelfItemForAdd(
            CloudBookshelf cloudBookshelf,
            int bookSourceType,
            String bookIdAtCloud,
            String targetCategory,
            long localOperationTime) {
        CloudBookshelfItem targetCloudBookshelfItem = cloudBookshelf.getCloudBookshelfItemOf(
                bookSourceType, bookIdAtCloud);
        // This path applies when the shelf has no item at all for this source type and id, deleted
        // ones included.
        if (targetCloudBookshelfItem == null) {
            targetCloudBookshelfItem = new CloudBookshelfItem(bookSourceType, bookIdAtCloud, targetCategory);
            cloudBookshelf.addCloudBookshelfItem(targetCloudBookshelfItem);
            targetCloudBookshelfItem.mStatus = 0;
            targetCloudBookshelfItem.mLatestCloudModifiedTime = 0L;
            targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
            targetCloudBookshelfItem.mIsLocalDirty = true;
            targetCloudBookshelfItem.mLocalOperationType = 1;
            targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
        } else {
            if (targetCloudBookshelfItem.mIsLocalDirty) {
                // Reviving a book that was deleted locally but not yet synced: the deletion is
                // undone on the same item rather than by creating a new one.
                if (targetCloudBookshelfItem.isDeleted()) {
                    targetCloudBookshelfItem.mBookCategory = targetCategory;
                    // The item is removed and re-added around the status change so the effective
                    // list and map follow what isDeleted() reports afterwards. Removing it while
                    // it still counts as deleted leaves the effective collections untouched.
                    cloudBookshelf.removeCloudBookshelfItem(targetCloudBookshelfItem);
                    targetCloudBookshelfItem.mStatus = 0;
                    cloudBookshelf.addCloudBookshelfItem(targetCloudBookshelfItem);
                    targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
                    // New and placeholder items start with a cloud modified time of 0, and only
                    // the sync paths set it from the cloud. A revived item still at 0 is sent as
                    // an add (1); one that has a cloud time is sent as a move (2).
                    if (targetCloudBookshelfItem.mLatestCloudModifiedTime == 0) {
                        targetCloudBookshelfItem.mLocalOperationType = 1;
                    } else {
                        targetCloudBookshelfItem.mLocalOperationType = 2;
                    }
                    targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
                } else {
                    // The book is already dirty and live, so the new category is recorded as a
                    // move (2), unless a pending add (1) is kept because the cloud lacks the book.
                    targetCloudBookshelfItem.mBookCategory = targetCategory;
                    targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
                    targetCloudBookshelfItem.mLocalOperationType =
                            (targetCloudBookshelfItem.mLocalOperationType == 1 ? 1 : 2);
                    targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
                }
            } else {
                // A clean existing item becomes dirty with operation 2. Example: a book synced in
                // category A and then added to B turns into a move to B at the given time.
                targetCloudBookshelfItem.mBookCategory = targetCategory;
                targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
                targetCloudBookshelfItem.mIsLocalDirty = true;
                targetCloudBookshelfItem.mLocalOperationType = 2;
                targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
            }
        }

        return targetCloudBookshelfItem;
    }


    /**
     * Records a move and returns the changed item. The body matches the add helper case for case.
     * A move on a book the shelf does not know creates it as an add, operation 1. A move on a
     * dirty deleted item revives it. A move on a dirty pending add keeps operation 1, so the cloud
     * still receives an add, now with the new category.
     */
    private CloudBookshelfItem updateCloudBookshelfItemForMove(
            CloudBookshelf cloudBookshelf,
            int bookSourceType,
            String bookIdAtCloud,
            String targetCategory,
            long localOperationTime) {
        CloudBookshelfItem targetCloudBookshelfItem = cloudBookshelf.getCloudBookshelfItemOf(
                bookSourceType, bookIdAtCloud);
        if (targetCloudBookshelfItem == null) {
            targetCloudBookshelfItem = new CloudBookshelfItem(bookSourceType, bookIdAtCloud, targetCategory);
            cloudBookshelf.addCloudBookshelfItem(targetCloudBookshelfItem);
            targetCloudBookshelfItem.mStatus = 0;
            targetCloudBookshelfItem.mLatestCloudModifiedTime = 0L;
            targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
            targetCloudBookshelfItem.mIsLocalDirty = true;
            targetCloudBookshelfItem.mLocalOperationType = 1;
            targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
        } else {
            if (targetCloudBookshelfItem.mIsLocalDirty) {
                if (targetCloudBookshelfItem.isDeleted()) {
                    targetCloudBookshelfItem.mBookCategory = targetCategory;
                    cloudBookshelf.removeCloudBookshelfItem(targetCloudBookshelfItem);
                    targetCloudBookshelfItem.mStatus = 0;
                    cloudBookshelf.addCloudBookshelfItem(targetCloudBookshelfItem);
                    targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
                    if (targetCloudBookshelfItem.mLatestCloudModifiedTime == 0) {
                        targetCloudBookshelfItem.mLocalOperationType = 1;
                    } else {
                        targetCloudBookshelfItem.mLocalOperationType = 2;
                    }
                    targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
                } else {
                    targetCloudBookshelfItem.mBookCategory = targetCategory;
                    targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
                    // A pending add (1) stays an add with the new category. Any other dirty
                    // operation becomes a move (2).
                    targetCloudBookshelfItem.mLocalOperationType =
                            (targetCloudBookshelfItem.mLocalOperationType == 1 ? 1 : 2);
                    targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
                }
            } else {
                targetCloudBookshelfItem.mBookCategory = targetCategory;
                targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
                targetCloudBookshelfItem.mIsLocalDirty = true;
                targetCloudBookshelfItem.mLocalOperationType = 2;
                targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;
            }
        }

        return targetCloudBookshelfItem;
    }


    /**
     * Records a delete and returns the item, which is kept on the shelf as a deleted entry so that
     * sync-up can send it. Operation 3 replaces any earlier pending operation. For example, a
     * pending add followed by a delete leaves a single dirty item with operation 3.
     */
    private CloudBookshelfItem updateCloudBookshelfItemForDelete(
            CloudBookshelf cloudBookshelf,
            int bookSourceType,
            String bookIdAtCloud,
            long localOperationTime) {
        // 不管原来项是否已经存在于书架中，都记录这个删除请求。
        CloudBookshelfItem targetCloudBookshelfItem = cloudBookshelf.getCloudBookshelfItemOf(
                bookSourceType, bookIdAtCloud);
        if (targetCloudBookshelfItem == null) {
            // Placeholder for a book the shelf does not know: empty category and cloud time 0, so
            // a later add on it revives it as operation 1.
            targetCloudBookshelfItem = new CloudBookshelfItem(bookSourceType, bookIdAtCloud, "");
            cloudBookshelf.addCloudBookshelfItem(targetCloudBookshelfItem);
            targetCloudBookshelfItem.mLatestCloudModifiedTime = 0L;
        }
        // Removed and re-added around the status change. Removal uses the old status, so an item
        // that was live leaves the effective list and map. Re-adding uses the new status and puts
        // it only into the full collections.
        cloudBookshelf.removeCloudBookshelfItem(targetCloudBookshelfItem);
        targetCloudBookshelfItem.mStatus = 1;
        cloudBookshelf.addCloudBookshelfItem(targetCloudBookshelfItem);
        targetCloudBookshelfItem.mLatestClientModifiedTime = localOperationTime;
        targetCloudBookshelfItem.mIsLocalDirty = true;
        targetCloudBookshelfItem.mLocalOperationType = 3;
        targetCloudBookshelfItem.mLocalOperationTime = localOperationTime;

        return targetCloudBookshelfItem;
    }

    //////////////////////////////////////////////////////////////////////////
    // 从云端同步到本地
    //////////////////////////////////////////////////////////////////////////

    public interface SyncDownBookshelfListener {
        /**
         * 返回成功。参数中是从云端同步下来的变更项。
         */
        void onOk(/* [From云端] */List<CloudBookshelfItem> pendingCloudBookshelfItems);

        void onFailed(/* [From云端] */String errorMsg);
    }


    /**
     * A queued sync-down request: the account at request time, whether to skip stored sync info,
     * and the caller's listener.
     */
    private class SyncDownParams {
        public LoginAccountInfo mLoginAccountInfo;
        public boolean mUseFullSync;
        public SyncDownBookshelfListener mListener;
    }


    /**
     * Without an explicit choice, sync-down is a full sync.
     */
    public void syncDown(final SyncDownBookshelfListener listener) {
        syncDown(true, listener);
    }


    /**
     * A non-user account fails immediately with an empty message. The listener is called directly
     * here, so it must not be null.
     */
    public void syncDown(final boolean useFullSync, final SyncDownBookshelfListener listener) {
        // 非登录用户不做同步
        if (!mLoginAccountInfo.isUserAccount()) {
            listener.onFailed("");
            return;
        }

        SyncDownParams params = new SyncDownParams();
        params.mLoginAccountInfo = mLoginAccountInfo;
        params.mUseFullSync = useFullSync;
        params.mListener = listener;

        mSyncDownQueue.add(params);
        // Only the request that makes the queue non-empty starts processing. Later ones wait until
        // the running request finishes and the queue advances.
        if (mSyncDownQueue.size() == 1) {
            executeSyncDownQueue();
        }
    }


    /**
     * Fails and removes, from the front of the queue, requests made for another account, then runs
     * the first request that matches. Every success or failure path of that run ends in
     * executeNextSyncDown, which removes the head and calls this method again, so requests run
     * strictly one after another.
     */
    private void executeSyncDownQueue() {
        SyncDownParams syncDownParams = null;
        while (!mSyncDownQueue.isEmpty()) {
            SyncDownParams tempParams = mSyncDownQueue.peek();
            if (tempParams.mLoginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                syncDownParams = tempParams;
                break;
            }

            tempParams.mListener.onFailed("");

            mSyncDownQueue.poll();
        }

        if (syncDownParams != null) {
            final SyncDownParams finalSyncDownParams = syncDownParams;
            new WebSession(BookshelfLocalSessionConfig.VALUE) {
                private CloudBookshelfCache.CloudBookshelfInfo mLocalInfo;


                @Override
                protected void onSessionTry() throws Exception {
                    // A full sync starts from a fresh, empty info instead of reading the cache, so
                    // no stored timestamps or versions are sent to the cloud.
                    if (finalSyncDownParams.mUseFullSync) {
                        mLocalInfo = new CloudBookshelfCache.CloudBookshelfInfo();
                    } else {
                        // 获取同步信息。
                        CloudBookshelfCache cloudBookshelfCache =
                                new CloudBookshelfCache(finalSyncDownParams.mLoginAccountInfo);
                        // 升级存储结构。
                        cloudBookshelfCache.upgradeVersion();
                        mLocalInfo = cloudBookshelfCache.queryInfo();
                    }
                }


                @Override
                protected void onSessionSucceeded() {
                    // 当前帐号发生变化了。
                    if (!finalSyncDownParams.mLoginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                        finalSyncDownParams.mListener.onFailed("");
                        executeNextSyncDown();
                        return;
                    }

                    // Hands over to the private overload, which fetches the cloud delta and
                    // reconciles it with the cache. Both outcomes forward to the caller and then
                    // advance the queue.
                    syncDown(mLocalInfo, new SyncDownBookshelfListener() {
                        @Override
                        public void onOk(List<CloudBookshelfItem> pendingCloudBookshelfItems) {
                            finalSyncDownParams.mListener.onOk(pendingCloudBookshelfItems);
                            executeNextSyncDown();
                        }


                        @Override
                        public void onFailed(String errorMsg) {
                            finalSyncDownParams.mListener.onFailed(errorMsg);
                            executeNextSyncDown();
                        }
                    });
                }


                @Override
                protected void onSessionFailed() {
                    finalSyncDownParams.mListener.onFailed("");
                    executeNextSyncDown();
                }


                private void executeNextSyncDown() {
                    mSyncDownQueue.poll();
                    executeSyncDownQueue();
                }
            }.open();
        }
    }


    private interface SyncDownDeltaChangesFromCloudListener {
        void onOk(CloudBookshelfCache.CloudBookshelfInfo newLocalInfo, List<CloudBookshelfItem> pendingCloudBookshelfItems);
        void onFailed(String errorMsg);
    }


    /**
     * Fetches the cloud delta, then in a cache session reconciles it item by item against a fresh
     * cache snapshot. It writes the new sync info, merges the snapshot into memory, and finally
     * gives the listener the cloud items that were applied. Any failure reaches the listener with
     * an empty message.
     */
    private void syncDown(
            final CloudBookshelfCache.CloudBookshelfInfo localInfo,
            final SyncDownBookshelfListener listener) {
        syncDownDeltaChangesFromCloud(localInfo, new SyncDownDeltaChangesFromCloudListener() {
            @Override
            public void onOk(
                    CloudBookshelfCache.CloudBookshelfInfo newLocalInfo,
                    /* [From云端] */List<CloudBookshelfItem> deltaChangesFromCloud) {
                // The account is captured after the cloud fetch returns, and the success callback
                // compares against this capture.
                final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

                new WebSession(BookshelfLocalSessionConfig.VALUE) {
                    private final CloudBookshelf mCloudBookshelfChanges = new CloudBookshelf();
                    private final CloudBookshelf mSessionCloudBookshelf = new CloudBookshelf();
                    // Collects the cloud items that were applied locally (inserted, used to
                    // replace a local item, or reported as deleted). Cloud items that lost to a
                    // newer local edit are not included.
                    private ArrayList<CloudBookshelfItem> mDeltaChangesFromCloud =
                            new ArrayList<CloudBookshelfItem>();

                    @Override
                    protected void onSessionOpen() {
                        super.onSessionOpen();

                        // 同步结束后需要重新合并缓存数据。
                        if (!mNeedMergeDataFromCache) {
                            // Setting the flag before the cache work begins moves the bound to
                            // now. Local edits made while the sync runs are then replayed onto the
                            // reconciled snapshot. If a merge was already pending, the older bound
                            // is kept.
                            mNeedMergeDataFromCache = true;
                            mPendingMergedLocalChangeLowerTime = System.currentTimeMillis();
                        }
                    }


                    @Override
                    protected void onSessionTry() throws Exception {
                        // Indexes the delta by source type and id. If the cloud sent the same book
                        // twice, the list keeps both entries and the loop below processes each
                        // one.
                        mCloudBookshelfChanges.buildCloudBookshelf(deltaChangesFromCloud);
                        CloudBookshelfCache cloudBookshelfCache =
                                new CloudBookshelfCache(loginAccountInfo);
                        cloudBookshelfCache.upgradeVersion();
                        cloudBookshelfCache.queryInfo();
                        // 更新本地书架。
                        mSessionCloudBookshelf.buildLocalCloudBookshelf(cloudBookshelfCache);

                        // 全量同步时，清除本地没有未同步修改的项和同步信息。
                        if (localInfo.isEmpty()) {
                            ArrayList<CloudBookshelfItem> deletedCloudBookshelfItems = new ArrayList<CloudBookshelfItem>();
                            CloudBookshelfItem localCloudBookshelfItem;
                            // Iterates backwards because items are removed from the same list
                            // inside the loop.
                            for (int i = mSessionCloudBookshelf.mCloudBookshelfItems.size() - 1; i >= 0; --i) {
                                localCloudBookshelfItem = mSessionCloudBookshelf.mCloudBookshelfItems.get(i);
                                if (!localCloudBookshelfItem.mIsLocalDirty) {
                                    deletedCloudBookshelfItems.add(localCloudBookshelfItem);
                                    mSessionCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                                }
                            }
                            // Clean items are dropped from the cache as well, and the stored sync
                            // info is cleared. Dirty items stay, so pending local edits survive a
                            // full sync and still get uploaded.
                            cloudBookshelfCache.deleteItems(deletedCloudBookshelfItems);
                            cloudBookshelfCache.clearInfo();
                        }

                        CloudBookshelfItem localCloudBookshelfItem;
                        for (CloudBookshelfItem cloudBookshelfItem : mCloudBookshelfChanges.mCloudBookshelfItems) {
                            localCloudBookshelfItem = mSessionCloudBookshelf.getCloudBookshelfItemOf(
                                    cloudBookshelfItem.mBookSourceType,
                                    cloudBookshelfItem.mBookIdAtCloud);
                            //---------------------------------------
                            if (cloudBookshelfItem.isDeleted()) {
                                // The book was never on this device, so there is nothing to
                                // delete; the cloud deletion is only reported.
                                if (localCloudBookshelfItem == null) {
                                    // 本地不存在这一项。
                                    mDeltaChangesFromCloud.add(cloudBookshelfItem);
                                    continue;
                                }

                                // Deleted on both sides, so the deleted entry is removed for good.
                                if (localCloudBookshelfItem.isDeleted()) {
                                    // 服务器和本地都已经将这一项删除了，直接物理地删除就好了。
                                    cloudBookshelfCache.deleteItem(localCloudBookshelfItem);
                                    mSessionCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                                    continue;
                                }

                                if (localCloudBookshelfItem.mIsLocalDirty) {
                                    // Ties go to the local edit. Example: a local operation at
                                    // 5000 against a cloud client time of 4000 keeps the local
                                    // item. Its operation becomes an add (1), because the cloud no
                                    // longer has the book and a later upload must create it again.
                                    if (localCloudBookshelfItem.mLocalOperationTime >= cloudBookshelfItem.mLatestClientModifiedTime) {
                                        // 本地操作更新，只更新服务器修改时间。
                                        localCloudBookshelfItem.mLatestCloudModifiedTime =
                                                cloudBookshelfItem.mLatestCloudModifiedTime;
                                        localCloudBookshelfItem.mLocalOperationType = 1;
                                        cloudBookshelfCache.updateItem(localCloudBookshelfItem);
                                    } else {
                                        // The cloud deletion is newer than the local edit, so the
                                        // local item is dropped from both the cache and the
                                        // snapshot.
                                        cloudBookshelfCache.deleteItem(localCloudBookshelfItem);
                                        mSessionCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                                        mDeltaChangesFromCloud.add(cloudBookshelfItem);
                                    }
                                    continue;
                                }

                                // A clean local item simply follows the cloud deletion.
                                cloudBookshelfCache.deleteItem(localCloudBookshelfItem);
                                mSessionCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                                mDeltaChangesFromCloud.add(cloudBookshelfItem);
                                continue;
                            }
                            //---------------------------------------

                            if (localCloudBookshelfItem == null) {
                                // A book the device does not know is inserted exactly as the cloud
                                // sent it.
                                cloudBookshelfCache.insertItem(cloudBookshelfItem);
                                mSessionCloudBookshelf.addCloudBookshelfItem(cloudBookshelfItem);
                                mDeltaChangesFromCloud.add(cloudBookshelfItem);
                                continue;
                            }

                            if (localCloudBookshelfItem.isDeleted()) {
                                // A local delete is weighed against a live cloud item. If the
                                // delete is at least as new, it is kept and only the cloud time is
                                // updated, so the delete is still uploaded later. Otherwise the
                                // cloud item replaces it.
                                if (localCloudBookshelfItem.mLocalOperationTime >= cloudBookshelfItem.mLatestClientModifiedTime) {
                                    // 本地操作更新，只更新服务器修改时间。
                                    localCloudBookshelfItem.mLatestCloudModifiedTime =
                                            cloudBookshelfItem.mLatestCloudModifiedTime;
                                    cloudBookshelfCache.updateItem(localCloudBookshelfItem);
                                } else {
                                    cloudBookshelfCache.deleteItem(localCloudBookshelfItem);
                                    mSessionCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                                    cloudBookshelfCache.insertItem(cloudBookshelfItem);
                                    mSessionCloudBookshelf.addCloudBookshelfItem(cloudBookshelfItem);
                                    mDeltaChangesFromCloud.add(cloudBookshelfItem);
                                }
                                continue;
                            }

                            if (localCloudBookshelfItem.mIsLocalDirty) {
                                // A dirty live item is weighed against a live cloud item. If the
                                // local edit is at least as new, it is kept as a move (2), since
                                // the cloud has the book. If the cloud edit is newer, the cloud
                                // item replaces the local one.
                                if (localCloudBookshelfItem.mLocalOperationTime >= cloudBookshelfItem.mLatestClientModifiedTime) {
                                    // 本地操作更新，只更新服务器修改时间。
                                    localCloudBookshelfItem.mLatestCloudModifiedTime =
                                            cloudBookshelfItem.mLatestCloudModifiedTime;
                                    localCloudBookshelfItem.mLocalOperationType = 2;
                                    cloudBookshelfCache.updateItem(localCloudBookshelfItem);
                                } else {
                                    cloudBookshelfCache.deleteItem(localCloudBookshelfItem);
                                    mSessionCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                                    cloudBookshelfCache.insertItem(cloudBookshelfItem);
                                    mSessionCloudBookshelf.addCloudBookshelfItem(cloudBookshelfItem);
                                    mDeltaChangesFromCloud.add(cloudBookshelfItem);
                                }
                                continue;
                            }

                            // A clean local item is replaced outright by the cloud version.
                            cloudBookshelfCache.deleteItem(localCloudBookshelfItem);
                            mSessionCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                            cloudBookshelfCache.insertItem(cloudBookshelfItem);
                            mSessionCloudBookshelf.addCloudBookshelfItem(cloudBookshelfItem);
                            mDeltaChangesFromCloud.add(cloudBookshelfItem);
                        }

                        // 无论如何都要更新同步信息状态。
                        cloudBookshelfCache.updateInfo(newLocalInfo);
                    }


                    @Override
                    protected void onSessionSucceeded() {
                        // 当前帐号发生变化了。
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            // 不需要更新列表了。
                            listener.onFailed("");
                            return;
                        }

                        // The flag set when the session opened makes this merge take effect and
                        // replay the edits made during the sync.
                        mergeDataFromCache(mSessionCloudBookshelf);

                        // Passes only the applied cloud items, so the caller can react to what
                        // actually changed on this device.
                        listener.onOk(mDeltaChangesFromCloud);
                    }


                    @Override
                    protected void onSessionFailed() {
                        listener.onFailed("");
                    }
                }.open();
            }


            @Override
            public void onFailed(String errorMsg) {
                // The cloud error message is dropped here; the caller always receives an empty
                // string.
                listener.onFailed("");
            }
        });
    }


    /**
     * Asks the cloud, in a relogin session, for changes since the stored timestamps, one query per
     * supported source type. It builds the new sync info from the response: a version per type and
     * the newest cloud time per type. It then returns that info together with the flattened list
     * of changed items.
     */
    private void syncDownDeltaChangesFromCloud(
            final CloudBookshelfCache.CloudBookshelfInfo localInfo,
            final SyncDownDeltaChangesFromCloudListener listener) {
        if (!mLoginAccountInfo.isUserAccount()) {
            listener.onFailed("");
            return;
        }

        final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

        new ReloginSession(loginAccountInfo.mAccountUuid, BookshelfCloudSessionConfig.VALUE) {
            private WebQueryResult<HashMap<Integer, DkCloudBookshelfWebService.ResultOfBookshelfSyncDown>> mWebResult;
            private CloudBookshelfCache.CloudBookshelfInfo mNewInfo;
            private ArrayList<CloudBookshelfItem> mDeltaChangesFromCloud;


            @Override
            public void onTry() throws Exception {
                DkCloudBookshelfWebService webService =
                        new DkCloudBookshelfWebService(this, loginAccountInfo);
                // 为每种支持的书籍来源类型生成同步参数。
                List<DkCloudBookshelfWebService.ParamOfBookshelfSyncDown> paramOfBookshelfSyncDowns =
                        new ArrayList<DkCloudBookshelfWebService.ParamOfBookshelfSyncDown>(BookSourceType.mSupportedBookSourceTypes.length);
                // Each supported source type is queried with its own timestamp taken from
                // localInfo.
                for (int bookSourceType : BookSourceType.mSupportedBookSourceTypes) {
                    DkCloudBookshelfWebService.ParamOfBookshelfSyncDown paramOfBookshelfSyncDown =
                            new DkCloudBookshelfWebService.ParamOfBookshelfSyncDown();
                    paramOfBookshelfSyncDown.mBookSourceType = bookSourceType;
                    paramOfBookshelfSyncDown.mTimestamp = localInfo.getLatestModifiedTime(bookSourceType);
                    paramOfBookshelfSyncDowns.add(paramOfBookshelfSyncDown);
                }

                mWebResult = webService.syncDownBookshelf(paramOfBookshelfSyncDowns);
                // Only status 0 fills mNewInfo and the delta list. Any other status leaves them
                // unset, and onSucceed reports the service's status message instead.
                if (mWebResult.mStatusCode == 0) {
                    mNewInfo = new CloudBookshelfCache.CloudBookshelfInfo();
                    mDeltaChangesFromCloud = new ArrayList<CloudBookshelfItem>();
                    mNewInfo.mAccountUuid = loginAccountInfo.mAccountUuid;
                    long latestModifiedTime;
                    for (DkCloudBookshelfWebService.ResultOfBookshelfSyncDown resultOfBookshelfSyncDown : mWebResult.mValue.values()) {
                        mNewInfo.updateVersion(resultOfBookshelfSyncDown.mBookSourceType, resultOfBookshelfSyncDown.mVersion);
                        // 没有更新的书架项时，保持原来的最新修改时间。
                        latestModifiedTime = localInfo.getLatestModifiedTime(resultOfBookshelfSyncDown.mBookSourceType);
                        // The newest cloud time wins. Example: a stored time of 100 and items with
                        // cloud times 150 and 120 give 150; with no items, 100 is kept.
                        for (CloudBookshelfItem item : resultOfBookshelfSyncDown.mBookshelfItems) {
                            if (item.mLatestCloudModifiedTime > latestModifiedTime) {
                                latestModifiedTime = item.mLatestCloudModifiedTime;
                            }
                        }
                        mNewInfo.updateLatestModifiedTime(resultOfBookshelfSyncDown.mBookSourceType, latestModifiedTime);
                        mDeltaChangesFromCloud.addAll(resultOfBookshelfSyncDown.mBookshelfItems);
                    }
                }
            }


            @Override
            public void onSucceed() {
                // 当前帐号发生变化了。
                if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                    listener.onFailed("");
                    return;
                }

                if (mWebResult.mStatusCode != 0) {
                    listener.onFailed(mWebResult.mStatusMessage);
                } else {
                    listener.onOk(mNewInfo, mDeltaChangesFromCloud);
                }
            }


            @Override
            public void onFail(String errorMessage) {
                listener.onFailed(errorMessage);
            }


            @Override
            public boolean retryOnCondition() {
                // The session is retried while the service answers status 1.
                return mWebResult.mStatusCode == 1;
            }


            @Override
            public void onAccountChange(Account targetAccount) {
                // A relogin to another account replaces the manager's account. The same-account
                // check in onSucceed then fails, and the result is discarded.
                mLoginAccountInfo = new LoginAccountInfo(targetAccount);
            }
        }.open();
    }

    //////////////////////////////////////////////////////////////////////////
    // 从本地同步到云端
    //////////////////////////////////////////////////////////////////////////

    public interface SyncUpBookshelfListener {
        void onOk();


        /**
         * Reported when the upload is answered with status 209.
         */
        void onVersionConflicted();


        void onFailed(String errorMsg);
    }


    /**
     * 把本地的书架变更同步到云端。请求按顺序排队执行。
     */
    public void syncUp(
            final MyCloudBooksInfo myCloudBooksInfo,
            final SyncUpBookshelfListener listener) {
        // 非登录用户不做同步
        if (!mLoginAccountInfo.isUserAccount()) {
            listener.onFailed("");
            return;
        }

        // The account is stored with the request, so a request queued before an account switch is
        // failed rather than uploaded for the new account.
        mSyncUpQueue.add(new SyncUpQueueItem(mLoginAccountInfo, myCloudBooksInfo, listener));
        if (mSyncUpQueue.size() == 1) {
            executeSyncUpQueue();
        }
    }


    /**
     * A queued sync-up request: the account at request time, the ownership info used to pick which
     * books may be uploaded, and the listener.
     */
    private static class SyncUpQueueItem {
        public final LoginAccountInfo mLoginAccountInfo;
        public final MyCloudBooksInfo mMyCloudBooksInfo;
        public final SyncUpBookshelfListener mListener;


        public SyncUpQueueItem(
                LoginAccountInfo loginAccountInfo,
                MyCloudBooksInfo myCloudBooksInfo,
                SyncUpBookshelfListener listener) {
            mLoginAccountInfo = loginAccountInfo;
            mMyCloudBooksInfo = myCloudBooksInfo;
            mListener = listener;
        }
    }


    /**
     * Works like the sync-down queue. Requests for another account are failed and removed, the
     * first match runs, and every success or failure path ends by removing the head and recursing.
     */
    private void executeSyncUpQueue() {
        SyncUpQueueItem syncUpQueueItem = null;
        while (!mSyncUpQueue.isEmpty()) {
            SyncUpQueueItem tempQueueItem = mSyncUpQueue.peek();
            if (tempQueueItem.mLoginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                syncUpQueueItem = tempQueueItem;
                break;
            }

            tempQueueItem.mListener.onFailed("");

            mSyncUpQueue.poll();
        }

        if (syncUpQueueItem != null) {
            final LoginAccountInfo loginAccountInfo = syncUpQueueItem.mLoginAccountInfo;
            final MyCloudBooksInfo myCloudBooksInfo = syncUpQueueItem.mMyCloudBooksInfo;
            final SyncUpBookshelfListener listener = syncUpQueueItem.mListener;
            // If memory still awaits a cache merge, the session rebuilds a snapshot from the
            // cache. This way dirty items that so far exist only in the cache are merged in before
            // the upload list is collected.
            final boolean sessionNeedMergeDataFromCache = mNeedMergeDataFromCache;
            new WebSession(BookshelfLocalSessionConfig.VALUE) {
                private CloudBookshelfCache.CloudBookshelfInfo mLocalInfo;
                private CloudBookshelf mSessionCloudBookshelf = new CloudBookshelf();

                @Override
                protected void onSessionTry() throws Exception {
                    // The lookup is built before isMyCloudBook is used in the success callback.
                    myCloudBooksInfo.buildMap();
                    // 获取同步信息。
                    CloudBookshelfCache cloudBookshelfCache = new CloudBookshelfCache(loginAccountInfo);
                    // 升级存储结构。
                    cloudBookshelfCache.upgradeVersion();
                    // The stored info supplies the per-type versions sent with the upload.
                    mLocalInfo = cloudBookshelfCache.queryInfo();
                    if (sessionNeedMergeDataFromCache) {
                        // 更新本地书架。
                        mSessionCloudBookshelf.buildLocalCloudBookshelf(cloudBookshelfCache);
                    }
                }


                @Override
                protected void onSessionSucceeded() {
                    // 当前帐号发生变化了。
                    if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                        listener.onFailed("");
                        executeNextSyncUp();
                        return;
                    }

                    if (sessionNeedMergeDataFromCache) {
                        mergeDataFromCache(mSessionCloudBookshelf);
                    }

                    // 把变了的项都上传到云端。
                    ArrayList<CloudBookshelfItem> pendingCloudBookshelfItems = new ArrayList<CloudBookshelfItem>();
                    // Clones are uploaded, so in-memory edits made while the request runs do not
                    // change what is sent. The later comparison of operation type and time relies
                    // on these frozen copies.
                    for (CloudBookshelfItem cloudBookshelfItem : mLocalCloudBookshelf.mCloudBookshelfItems) {
                        // 只上传属于我的云书的本地修改。
                        if (cloudBookshelfItem.mIsLocalDirty && myCloudBooksInfo.isMyCloudBook(cloudBookshelfItem.mBookSourceType, cloudBookshelfItem.mBookIdAtCloud)) {
                            pendingCloudBookshelfItems.add(cloudBookshelfItem.clone());
                        }

                    }
                    if (pendingCloudBookshelfItems.size() > 0) {
                        syncUp(mLocalInfo, pendingCloudBookshelfItems, new SyncUpBookshelfListener() {
                            @Override
                            public void onOk() {
                                listener.onOk();
                                executeNextSyncUp();
                            }


                            @Override
                            public void onVersionConflicted() {
                                listener.onVersionConflicted();
                                executeNextSyncUp();
                            }


                            @Override
                            public void onFailed(String errorMsg) {
                                listener.onFailed(errorMsg);
                                executeNextSyncUp();
                            }
                        });
                    } else {
                        // Nothing dirty belongs to the user's cloud books, so the request succeeds
                        // without a network call.
                        listener.onOk();
                        executeNextSyncUp();
                    }
                }


                @Override
                protected void onSessionFailed() {
                    listener.onFailed("");
                    executeNextSyncUp();
                }


                private void executeNextSyncUp() {
                    mSyncUpQueue.poll();
                    executeSyncUpQueue();
                }
            }.open();
        }
    }


    private interface SyncUpLocalChangesToCloudListener {
        void onOk(CloudBookshelfCache.CloudBookshelfInfo newLocalInfo);


        void onVersionConflicted();


        void onFailed(String errorMsg);
    }


    /**
     * Uploads the changes and, on success, marks each uploaded item as synced if it was not edited
     * again during the upload. It then writes the new sync info and the settled items to the
     * cache. A version conflict is passed straight to the listener; other failures arrive with an
     * empty message.
     */
    private void syncUp(
            final CloudBookshelfCache.CloudBookshelfInfo localInfo,
            final List<CloudBookshelfItem> localChanges,
            final SyncUpBookshelfListener listener) {
        if (localChanges.isEmpty()) {
            listener.onOk();
            return;
        }

        syncUpLocalChangesToCloud(localInfo, localChanges, new SyncUpLocalChangesToCloudListener() {
            @Override
            public void onOk(CloudBookshelfCache.CloudBookshelfInfo newLocalInfo) {
                final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

                final ArrayList<CloudBookshelfItem> appliedSyncUpLocalChanges = new ArrayList<CloudBookshelfItem>(localChanges.size());
                for (CloudBookshelfItem cloudBookshelfItem : localChanges) {
                    // 从本地书架中找到对应项，但是内容可能已经发生了变化。
                    CloudBookshelfItem localCloudBookshelfItem = mLocalCloudBookshelf.getCloudBookshelfItemOf(
                            cloudBookshelfItem.mBookSourceType,
                            cloudBookshelfItem.mBookIdAtCloud);
                    // The item left memory during the upload, for example through a logoff or a
                    // merge that dropped it, so there is nothing to settle.
                    if (localCloudBookshelfItem == null) {
                        continue;
                    }

                    // 上传后没有发生其他的操作。
                    if (localCloudBookshelfItem.mLocalOperationType == cloudBookshelfItem.mLocalOperationType
                            && localCloudBookshelfItem.mLocalOperationTime == cloudBookshelfItem.mLocalOperationTime) {
                        // Settles an item only if its operation type and time still match the
                        // uploaded copy. Example: an add uploaded at 7000 that the user moved at
                        // 7500 before the reply has a different time, so it stays dirty and is
                        // uploaded next time.
                        if (localCloudBookshelfItem.mLocalOperationType == 1
                                || localCloudBookshelfItem.mLocalOperationType == 2) {
                            localCloudBookshelfItem.mIsLocalDirty = false;
                            // Adds and moves become clean, with operation 0 and a cloud time taken
                            // from the new info's latest time for their source type.
                            localCloudBookshelfItem.mLatestCloudModifiedTime =
                                    newLocalInfo.getLatestModifiedTime(
                                            localCloudBookshelfItem.mBookSourceType);
                            localCloudBookshelfItem.mLocalOperationType = 0;
                        } else if (localCloudBookshelfItem.mLocalOperationType == 3) {
                            // A confirmed delete leaves memory. Its operation type stays 3, which
                            // tells the cache step below to delete it.
                            mLocalCloudBookshelf.removeCloudBookshelfItem(localCloudBookshelfItem);
                        }
                        // A clone is handed to the cache session, so later in-memory edits cannot
                        // change what gets written.
                        appliedSyncUpLocalChanges.add(localCloudBookshelfItem.clone());
                    }
                }

                new WebSession(BookshelfLocalSessionConfig.VALUE) {
                    @Override
                    protected void onSessionTry() throws Exception {
                        // 获取同步信息。
                        CloudBookshelfCache cloudBookshelfCache =
                                new CloudBookshelfCache(loginAccountInfo);
                        // 升级存储结构。
                        cloudBookshelfCache.upgradeVersion();

                        // The new versions and times are stored first. The settled items are then
                        // written: clean ones (0) are updated and confirmed deletes (3) are
                        // removed.
                        cloudBookshelfCache.updateInfo(newLocalInfo);
                        if (!appliedSyncUpLocalChanges.isEmpty()) {
                            for (CloudBookshelfItem cloudBookshelfItem : appliedSyncUpLocalChanges) {
                                if (cloudBookshelfItem.mLocalOperationType == 0) {
                                    cloudBookshelfCache.updateItem(cloudBookshelfItem);
                                } else if (cloudBookshelfItem.mLocalOperationType == 3) {
                                    cloudBookshelfCache.deleteItem(cloudBookshelfItem);
                                }
                            }
                        }
                    }


                    @Override
                    protected void onSessionSucceeded() {
                        // 当前帐号发生变化了。
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            listener.onFailed("");
                            return;
                        }

                        listener.onOk();
                    }


                    @Override
                    protected void onSessionFailed() {
                        listener.onFailed("");
                    }
                }.open();
            }


            @Override
            public void onVersionConflicted() {
                listener.onVersionConflicted();
            }


            @Override
            public void onFailed(String errorMsg) {
                // The error message from the upload is not forwarded; the listener gets an empty
                // string.
                listener.onFailed("");
            }
        });
    }


    /**
     * Groups the changes by source type into one upload parameter per type, each carrying that
     * type's stored version. On success it records the versions and latest times returned by the
     * service into localInfo, then hands that same object back as the new info.
     */
    private void syncUpLocalChangesToCloud(
            final CloudBookshelfCache.CloudBookshelfInfo localInfo,
            final List<CloudBookshelfItem> localChanges,
            final SyncUpLocalChangesToCloudListener listener) {
        final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

        new ReloginSession(loginAccountInfo.mAccountUuid, BookshelfCloudSessionConfig.VALUE) {
            private WebQueryResult<HashMap<Integer, DkCloudBookshelfWebService.ResultOfBookshelfSyncUp>> mWebResult;


            @Override
            public void onTry() throws Exception {
                DkCloudBookshelfWebService webService =
                        new DkCloudBookshelfWebService(this, loginAccountInfo);
                HashMap<Integer, DkCloudBookshelfWebService.ParamOfBookshelfSyncUp> paramOfBookshelfSyncUps =
                        new HashMap<Integer, DkCloudBookshelfWebService.ParamOfBookshelfSyncUp>();
                DkCloudBookshelfWebService.ParamOfBookshelfSyncUp paramOfBookshelfSyncUp;
                for (CloudBookshelfItem cloudBookshelfItem : localChanges) {
                    // The map key is the source type, so all changes of one type share a single
                    // parameter and version.
                    paramOfBookshelfSyncUp = paramOfBookshelfSyncUps.get(cloudBookshelfItem.mBookSourceType);
                    if (paramOfBookshelfSyncUp == null) {
                        paramOfBookshelfSyncUp = new DkCloudBookshelfWebService.ParamOfBookshelfSyncUp();
                        paramOfBookshelfSyncUp.mBookSourceType = cloudBookshelfItem.mBookSourceType;
                        paramOfBookshelfSyncUp.mVersion = localInfo.getVersion(cloudBookshelfItem.mBookSourceType);
                        paramOfBookshelfSyncUp.mChanges = new ArrayList<CloudBookshelfItem>();
                        paramOfBookshelfSyncUps.put(cloudBookshelfItem.mBookSourceType, paramOfBookshelfSyncUp);
                    }

                    paramOfBookshelfSyncUp.mChanges.add(cloudBookshelfItem);
                }

                mWebResult = webService.syncUpBookshelf(paramOfBookshelfSyncUps.values());
                if (mWebResult.mStatusCode == 0) {
                    for (DkCloudBookshelfWebService.ResultOfBookshelfSyncUp resultOfBookshelfSyncUp : mWebResult.mValue.values()) {
                        // localInfo itself is changed here, so the object passed to onOk is the
                        // caller's info carrying the updated values.
                        localInfo.updateVersion(resultOfBookshelfSyncUp.mBookSourceType, resultOfBookshelfSyncUp.mVersion);
                        localInfo.updateLatestModifiedTime(resultOfBookshelfSyncUp.mBookSourceType, resultOfBookshelfSyncUp.mLatestModifiedTime);
                    }
                }
            }


            @Override
            public void onSucceed() {
                // 当前帐号发生变化了。
                if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                    listener.onFailed("");
                    return;
                }

                // Status 209 is reported as a version conflict. Any other non-zero status is a
                // failure carrying the service message.
                if (mWebResult.mStatusCode == 209) {
                    listener.onVersionConflicted();
                } else if (mWebResult.mStatusCode != 0) {
                    listener.onFailed(mWebResult.mStatusMessage);
                } else {
                    listener.onOk(localInfo);
                }
            }


            @Override
            public void onFail(String errorMessage) {
                listener.onFailed(errorMessage);
            }


            @Override
            public boolean retryOnCondition() {
                // As with sync-down, the session is retried while the service answers status 1.
                return mWebResult.mStatusCode == 1;
            }


            @Override
            public void onAccountChange(Account targetAccount) {
                mLoginAccountInfo = new LoginAccountInfo(targetAccount);
            }
        }.open();
    }

    /**
     * A shelf with four views of the same items: all items as a list and as a source-type-to-id
     * map, plus the live (not isDeleted) items as a list and map. The add and remove methods keep
     * the four in step. An item's deleted state must only change while it is out of the shelf,
     * because removal decides from the current state which collections to leave.
     */
    private static class CloudBookshelf {
        public final ArrayList<CloudBookshelfItem> mCloudBookshelfItems = new ArrayList<CloudBookshelfItem>();
        public final ArrayList<CloudBookshelfItem> mEffectiveCloudBookshelfItems = new ArrayList<CloudBookshelfItem>();
        public final HashMap<Integer, HashMap<String, CloudBookshelfItem>> mCloudBookshelfMap =
                new HashMap<Integer, HashMap<String, CloudBookshelfItem>>();
        public final HashMap<Integer, HashMap<String, CloudBookshelfItem>> mEffectiveCloudBookshelfMap =
                new HashMap<Integer, HashMap<String, CloudBookshelfItem>>();


        public void buildLocalCloudBookshelf(CloudBookshelfCache cloudBookshelfCache) {
            buildCloudBookshelf(cloudBookshelfCache.queryItems());
        }


        /**
         * Discards everything and rebuilds all four views from the given items. When two items
         * share a source type and id, both stay in the list and the maps keep the later one.
         */
        public void buildCloudBookshelf(Collection<CloudBookshelfItem> cloudBookshelfItems) {
            mCloudBookshelfItems.clear();
            mCloudBookshelfMap.clear();
            mEffectiveCloudBookshelfItems.clear();
            mEffectiveCloudBookshelfMap.clear();
            mCloudBookshelfItems.addAll(cloudBookshelfItems);
            HashMap<String, CloudBookshelfItem> cloudBookshelfItemMap;
            HashMap<String, CloudBookshelfItem> effectiveCloudBookshelfItemMap;
            for (CloudBookshelfItem cloudBookshelfItem : mCloudBookshelfItems) {
                cloudBookshelfItemMap = mCloudBookshelfMap.get(cloudBookshelfItem.mBookSourceType);
                if (cloudBookshelfItemMap == null) {
                    cloudBookshelfItemMap = new HashMap<String, CloudBookshelfItem>();
                    mCloudBookshelfMap.put(cloudBookshelfItem.mBookSourceType, cloudBookshelfItemMap);
                }
                cloudBookshelfItemMap.put(cloudBookshelfItem.mBookIdAtCloud, cloudBookshelfItem);

                if (!cloudBookshelfItem.isDeleted()) {
                    mEffectiveCloudBookshelfItems.add(cloudBookshelfItem);
                    effectiveCloudBookshelfItemMap = mEffectiveCloudBookshelfMap.get(cloudBookshelfItem.mBookSourceType);
                    if (effectiveCloudBookshelfItemMap == null) {
                        effectiveCloudBookshelfItemMap = new HashMap<String, CloudBookshelfItem>();
                        mEffectiveCloudBookshelfMap.put(cloudBookshelfItem.mBookSourceType, effectiveCloudBookshelfItemMap);
                    }
                    effectiveCloudBookshelfItemMap.put(cloudBookshelfItem.mBookIdAtCloud, cloudBookshelfItem);
                }
            }
        }


        /**
         * There is no check for an existing entry with the same key. The maps would then point to
         * the new item while the list keeps both, which is why callers remove an item before
         * re-adding it.
         */
        public void addCloudBookshelfItem(CloudBookshelfItem cloudBookshelfItem) {
            mCloudBookshelfItems.add(cloudBookshelfItem);
            HashMap<String, CloudBookshelfItem> cloudBookshelfItemMap;
            HashMap<String, CloudBookshelfItem> effectiveCloudBookshelfItemMap;
            cloudBookshelfItemMap = mCloudBookshelfMap.get(cloudBookshelfItem.mBookSourceType);
            if (cloudBookshelfItemMap == null) {
                cloudBookshelfItemMap = new HashMap<String, CloudBookshelfItem>();
                mCloudBookshelfMap.put(cloudBookshelfItem.mBookSourceType, cloudBookshelfItemMap);
            }
            cloudBookshelfItemMap.put(cloudBookshelfItem.mBookIdAtCloud, cloudBookshelfItem);
            if (!cloudBookshelfItem.isDeleted()) {
                mEffectiveCloudBookshelfItems.add(cloudBookshelfItem);
                effectiveCloudBookshelfItemMap = mEffectiveCloudBookshelfMap.get(cloudBookshelfItem.mBookSourceType);
                if (effectiveCloudBookshelfItemMap == null) {
                    effectiveCloudBookshelfItemMap = new HashMap<String, CloudBookshelfItem>();
                    mEffectiveCloudBookshelfMap.put(cloudBookshelfItem.mBookSourceType, effectiveCloudBookshelfItemMap);
                }
                effectiveCloudBookshelfItemMap.put(cloudBookshelfItem.mBookIdAtCloud, cloudBookshelfItem);
            }
        }


        /**
         * Leaves the effective collections only if the item counts as live right now, so a deleted
         * item never touches them.
         */
        public void removeCloudBookshelfItem(CloudBookshelfItem cloudBookshelfItem) {
            mCloudBookshelfItems.remove(cloudBookshelfItem);
            HashMap<String, CloudBookshelfItem> cloudBookshelfItemMap;
            HashMap<String, CloudBookshelfItem> effectiveCloudBookshelfItemMap;
            cloudBookshelfItemMap = mCloudBookshelfMap.get(cloudBookshelfItem.mBookSourceType);
            if (cloudBookshelfItemMap != null) {
                cloudBookshelfItemMap.remove(cloudBookshelfItem.mBookIdAtCloud);
            }
            if (!cloudBookshelfItem.isDeleted()) {
                mEffectiveCloudBookshelfItems.remove(cloudBookshelfItem);
                effectiveCloudBookshelfItemMap = mEffectiveCloudBookshelfMap.get(cloudBookshelfItem.mBookSourceType);
                if (effectiveCloudBookshelfItemMap != null) {
                    effectiveCloudBookshelfItemMap.remove(cloudBookshelfItem.mBookIdAtCloud);
                }
            }
        }


        /**
         * Finds an item, live or deleted, by source type and id. It returns null when the source
         * type has never been seen.
         */
        public CloudBookshelfItem getCloudBookshelfItemOf(int bookSourceType, String bookIdAtCloud) {
            HashMap<String, CloudBookshelfItem> cloudBookshelfItemMap = mCloudBookshelfMap.get(bookSourceType);
            if (cloudBookshelfItemMap == null) {
                return null;
            }

            return cloudBookshelfItemMap.get(bookIdAtCloud);
        }


        /**
         * Same lookup limited to live items. A deleted entry returns null here even though the
         * full map still holds it.
         */
        public CloudBookshelfItem getEffectiveCloudBookshelfItemOf(int bookSourceType, String bookIdAtCloud) {
            HashMap<String, CloudBookshelfItem> cloudBookshelfItemMap = mEffectiveCloudBookshelfMap.get(bookSourceType);
            if (cloudBookshelfItemMap == null) {
                return null;
            }

            return cloudBookshelfItemMap.get(bookIdAtCloud);
        }
    }
}
