/*
 * Keeps an in-memory snapshot of the signed-in personal account's purchased serial fictions,
 * backed by a per-account on-disk list cache and refreshed from the store order service. Loading
 * from disk has two tiers, core properties ("essentials") first and full items second, and
 * concurrent requests for a tier are folded into one composite callback. Refresh, hide, reveal,
 * chapter-info update and chapter-purchase marking each resolve the personal account, load
 * essentials, run a web session on one private queue that writes the cache, and on success replace
 * or patch mPurchasedFictions and notify listeners. Every completion compares the account captured
 * at the start with the current one and fails with -1 when they differ. Login resets the snapshot
 * and starts a full refresh; logoff installs an empty snapshot already marked loaded.
 */
package com.evlerio.reader.domain.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ThreadSafe;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.common.async.callback.AsyncOperationCompositeCallback;
import com.evlerio.reader.common.async.callback.AsyncOperationEmptyCallback;
import com.evlerio.reader.common.cache.BackupedDatabaseListCache;
import com.evlerio.reader.common.cache.DataItemGsonHelper;
import com.evlerio.reader.common.cache.ListCache;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.common.webservices.WebSessionFailException;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.store.DkCloudPurchasedFictionInfo;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.domain.store.DkStoreFictionDetailInfo;
import com.evlerio.reader.domain.store.DkStoreOrderService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide instance created by startup and fetched by get; the ThreadSafe marker matches a
 * design where state is a single swapped reference plus concurrent collections.
 */
public class DkUserPurchasedFictionsManager implements Singleton, ThreadSafe {

    /**
     * Holds the instance set by startup; get returns whatever was set there, so startup has to run
     * before any caller uses get.
     */
    private final static SingletonWrapper<DkUserPurchasedFictionsManager> sWrapper = new SingletonWrapper<DkUserPurchasedFictionsManager>();

    private final Context mContext;

    private final AccountListener mAccountListener;

    private final AccountManager mAccountManager;

    /**
     * Copy-on-write list, so adding or removing listeners does not disturb the notify loops;
     * addListener keeps entries unique and non-null.
     */
    private final CopyOnWriteArrayList<DkUserPurchasedFictionsListener> mListeners = new CopyOnWriteArrayList<DkUserPurchasedFictionsListener>();

    /**
     * Every caller waiting on an essentials load is added here; the composite is non-empty only
     * while a load runs, because every completion path of that load calls clear after reporting.
     */
    private final AsyncOperationCompositeCallback<Void> mEssentialsLoadCallback = new AsyncOperationCompositeCallback<Void>();

    /**
     * Same coalescing role as mEssentialsLoadCallback, but for the full-item load; the two are
     * kept apart so a full load can wait on an essentials load without joining its own queue.
     */
    private final AsyncOperationCompositeCallback<Void> mFictionsLoadCallback = new AsyncOperationCompositeCallback<Void>();

    /**
     * Current snapshot for the signed-in account; cache loads and cloud refreshes replace the
     * reference wholesale, while hide, reveal and chapter operations patch the current object in
     * place through putFiction or putFictions.
     */
    private PurchasedFictions mPurchasedFictions = new PurchasedFictions();

    private DkUserPurchasedFictionsManager(Context context, AccountManager accountManager) {
        mContext = context;

        mAccountManager = accountManager;

        // Ties the snapshot to account changes: the top half clears state before the bottom half
        // starts a refresh, so the refresh never merges with the previous user's entries.
        mAccountListener = new AccountListener() {
            @Override
            public void onAccountLoginedTopHalf(BaseAccount baseAccount) {
                // A fresh PurchasedFictions has both loaded flags false, so the next essentials or
                // full load reads the newly signed-in account's own cache instead of
                // short-circuiting.
                mPurchasedFictions = new PurchasedFictions();
            }

            @Override
            public void onAccountLoginedBottomHalf(BaseAccount baseAccount) {
                // Non-incremental refresh (since = 0) with forceQuery false, so it lists every
                // order again and has no retry; the empty callback discards the outcome.
                refreshFictionsFromCloud(false, false, AsyncOperationEmptyCallback.instance);
            }

            @Override
            public void onAccountLogoff(BaseAccount baseAccount) {
                // Both flags are set true so later loads report success at once without opening a
                // cache, because there is no account whose cache could be read.
                PurchasedFictions purchasedFictions = new PurchasedFictions();
                purchasedFictions.mEssentialLoadedFromCache = true;
                purchasedFictions.mLoadedFromCache = true;

                mPurchasedFictions = purchasedFictions;

                // Listeners hear about the now-empty snapshot right away, unlike login, where they
                // are notified only after the refresh finishes.
                notifyFictionsChanged();
            }

            @Override
            public void onAccountDetailChanged(BaseAccount baseAccount) {

            }
        };

        // Registration is deferred until the app runs its pre-ready tasks, so account events
        // raised before then do not reach this manager.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                mAccountManager.addAccountListener(mAccountListener);
            }
        });
    }

    /**
     * Each call builds a new instance and hands it to the wrapper; the constructor also schedules
     * the account-listener registration.
     */
    public static void startup(Context context, AccountManager accountManager) {
        sWrapper.set(new DkUserPurchasedFictionsManager(context, accountManager));
    }

    public static DkUserPurchasedFictionsManager get() {
        return sWrapper.get();
    }

    /**
     * Returns the live listener list itself, so changes made through it change who receives
     * notifications.
     */
    public List<DkUserPurchasedFictionsListener> listListeners() {
        return mListeners;
    }

    public void addListener(DkUserPurchasedFictionsListener listener) {
        // Null and already-registered listeners are ignored, so each listener gets a single call
        // per event.
        if (listener == null || mListeners.contains(listener)) {
            return;
        }

        mListeners.add(listener);
    }

    public void removeListener(DkUserPurchasedFictionsListener listener) {
        if (listener == null) {
            return;
        }

        mListeners.remove(listener);
    }

    /**
     * Works with essentials alone: returns non-hidden entries in the map's iteration order, not
     * sorted, and a new list on each call.
     */
    public List<DkCloudPurchasedFiction> getVisibleFictionEssentials() {
        return mPurchasedFictions.listVisibleFictionEssentials();
    }

    public List<DkCloudPurchasedFiction> getHideFictionEssentials() {
        return mPurchasedFictions.listHiddenFictionEssentials();
    }

    public boolean isEmpty() {
        return mPurchasedFictions.isEmpty();
    }

    /**
     * Returns the map entry even if it holds only core properties; use getFiction when full data
     * is needed.
     */
    public DkCloudPurchasedFiction getFictionEssential(String bookUuid) {
        return mPurchasedFictions.queryFictionEssential(bookUuid);
    }

    /**
     * Unlike getVisibleFictionEssentials, this returns an empty list until a full cache load or a
     * full cloud refresh has set mLoadedFromCache.
     */
    public List<DkCloudPurchasedFiction> getVisibleFictions() {
        return mPurchasedFictions.listVisibleFictions();
    }

    /**
     * Returns the in-memory entry only when it holds full data; otherwise it reads the item
     * straight from the disk cache on the calling thread.
     */
    public DkCloudPurchasedFiction getFiction(String bookUuid) {
        return mPurchasedFictions.queryFiction(bookUuid);
    }

    /**
     * Decided only from the in-memory snapshot; an unknown book uuid counts as not hidden.
     */
    public boolean fictionInHide(String bookUuid) {
        return mPurchasedFictions.isHiddenFiction(bookUuid);
    }

    /**
     * 从缓存加载本地购买记录的 essential 数据。
     * 对于不同的用户，本地缓存的是独立的；对于未登录用户，本地缓存
     * 为净。
     *
     * @param callback
     */
    public void loadFictionEssentialsFromCache(final AsyncOperationCallback<Void> callback) {
        // Work is posted through MainThread.runLater instead of running inline, so the in-flight
        // check and the callback bookkeeping below happen inside that posted task.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                // A load is already running; this caller simply joins it and receives the same
                // success or failure.
                if (!mEssentialsLoadCallback.isEmpty()) {
                    mEssentialsLoadCallback.addCallback(callback);
                    return;
                }

                mEssentialsLoadCallback.addCallback(callback);

                // Essentials are already in memory, either from an earlier load, from a full
                // refresh or from the logoff state, so the only waiter succeeds without touching
                // disk.
                if (mPurchasedFictions.mEssentialLoadedFromCache) {
                    mEssentialsLoadCallback.onSucceeded(null);
                    mEssentialsLoadCallback.clear();
                    return;
                }

                // The account is captured before the session so that onSessionSucceeded can reject
                // a result read for a user who has since signed out or switched.
                final LoginAccountInfo ai = loginAccountInfo();
                new WebSession(PrivateSessionConfig.VALUE) {
                    private final PurchasedFictions mLoadedFictions = new PurchasedFictions();
                    private UserPurchasedFictionsCache mCache = null;

                    @Override
                    protected void onSessionTry() throws Exception {
                        // With no signed-in account the result is an empty snapshot marked loaded
                        // at both tiers, and no cache is opened.
                        if (ai.isEmpty()) {
                            this.mLoadedFictions.mLoadedFromCache = true;
                            this.mLoadedFictions.mEssentialLoadedFromCache = true;
                        } else {
                            mCache = new UserPurchasedFictionsCache(ai);
                            // upgradeVersion runs before every read so that caches in older
                            // formats are migrated first; see UserPurchasedFictionsCache.
                            mCache.upgradeVersion();

                            // Only core properties are read, so mLoadedFromCache stays false and a
                            // later full load will still go to disk.
                            mLoadedFictions.putFictions(queryFictionEssentialsFromCache(mCache));

                            mLoadedFictions.mEssentialLoadedFromCache = true;
                        }
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        // The account changed while the cache was being read; the loaded data is
                        // dropped and every waiter fails with -1 and an empty message.
                        if (!ai.isSameAccount(loginAccountInfo())) {
                            mEssentialsLoadCallback.onFailed(-1, "");
                            mEssentialsLoadCallback.clear();
                            return;
                        }

                        // Replaces the whole snapshot with what was read, then tells listeners
                        // before the waiters are told, so listeners see the new data first.
                        mPurchasedFictions = mLoadedFictions;

                        notifyFictionsChanged();

                        mEssentialsLoadCallback.onSucceeded(null);
                        mEssentialsLoadCallback.clear();
                    }

                    @Override
                    protected void onSessionFailed() {
                        mEssentialsLoadCallback.onFailed(-1, "");
                        mEssentialsLoadCallback.clear();
                    }

                    @Override
                    protected boolean onSessionException(Exception exception, int sessionId) {
                        Debugger.get().printThrowable(LogLevel.ERROR, "pm", "unexpected error while partial-loading purchased fictions.", exception);
                        // An unexpected read error wipes this account's cached info and items, so
                        // the next load starts from an empty cache; mCache is still null if the
                        // error came before it was built.
                        if (mCache != null) {
                            mCache.clearInfo();
                            mCache.clearItems();
                        }

                        return super.onSessionException(exception, sessionId);
                    }
                }.open();
            }
        });
    }

    public void loadFictionsFromCache(final AsyncOperationCallback<Void> callback) {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                // Same coalescing as the essentials load, using mFictionsLoadCallback so full-load
                // waiters are kept separate.
                if (!mFictionsLoadCallback.isEmpty()) {
                    mFictionsLoadCallback.addCallback(callback);
                    return;
                }

                mFictionsLoadCallback.addCallback(callback);

                // Already loaded in full, for example after a full cloud refresh or after logoff;
                // succeeds without reading disk.
                if (mPurchasedFictions.mLoadedFromCache) {
                    mFictionsLoadCallback.onSucceeded(null);
                    mFictionsLoadCallback.clear();
                    return;
                }

                // Essentials are loaded first; if that fails or is canceled, the same status is
                // passed to every full-load waiter and the composite is cleared.
                loadFictionEssentialsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void result) {
                        final LoginAccountInfo ai = loginAccountInfo();
                        new WebSession(PrivateSessionConfig.VALUE) {
                            private final PurchasedFictions mLoadedFictions = new PurchasedFictions();
                            private UserPurchasedFictionsCache mCache = null;

                            @Override
                            protected void onSessionTry() throws Exception {
                                if (ai.isEmpty()) {
                                    this.mLoadedFictions.mLoadedFromCache = true;
                                    this.mLoadedFictions.mEssentialLoadedFromCache = true;
                                } else {
                                    mCache = new UserPurchasedFictionsCache(ai);
                                    mCache.upgradeVersion();

                                    // Reads every full item sorted by purchase time, but
                                    // putFictions stores them in a map, so that order is not kept
                                    // in the snapshot.
                                    mLoadedFictions.putFictions(queryFictionsFromCache(mCache));

                                    mLoadedFictions.mEssentialLoadedFromCache = true;
                                    mLoadedFictions.mLoadedFromCache = true;
                                }
                            }

                            @Override
                            protected void onSessionSucceeded() {
                                // Account changed during the read: the full data is dropped and
                                // all waiters fail with -1.
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    mFictionsLoadCallback.onFailed(-1, "");
                                    mFictionsLoadCallback.clear();
                                    return;
                                }

                                // The new snapshot holds full items and both flags, replacing the
                                // essentials-only snapshot that the first tier installed.
                                mPurchasedFictions = mLoadedFictions;

                                notifyFictionsChanged();

                                mFictionsLoadCallback.onSucceeded(null);
                                mFictionsLoadCallback.clear();
                            }

                            @Override
                            protected void onSessionFailed() {
                                mFictionsLoadCallback.onFailed(-1, "");
                                mFictionsLoadCallback.clear();
                            }

                            @Override
                            protected boolean onSessionException(Exception exception, int sessionId) {
                                Debugger.get().printThrowable(LogLevel.ERROR, "pm", "unexpected error while full-loading purchased fictions.", exception);
                                if (mCache != null) {
                                    mCache.clearInfo();
                                    mCache.clearItems();
                                }

                                return super.onSessionException(exception, sessionId);
                            }
                        }.open();
                    }

                    @Override
                    public void onFailed(int statusCode, String statusMessage) {
                        // Essentials-load failures reach full-load waiters with their original
                        // status code and message unchanged.
                        mFictionsLoadCallback.onFailed(statusCode, statusMessage);
                        mFictionsLoadCallback.clear();
                    }

                    @Override
                    public void onCanceled() {
                        mFictionsLoadCallback.onCanceled();
                        mFictionsLoadCallback.clear();
                    }
                });
            }
        });
    }

    /**
     * lazy picks the essentials-only tier; otherwise the full tier runs, which itself loads
     * essentials first.
     */
    public void loadFromCache(boolean lazy, AsyncOperationCallback<Void> callback) {
        if (lazy) {
            loadFictionEssentialsFromCache(callback);
        } else {
            loadFictionsFromCache(callback);
        }
    }

    /**
     * Short form that always refreshes incrementally, fetching only orders newer than the stored
     * times.
     */
    public void refreshFictionsFromCloud(boolean forceQuery, final AsyncOperationCallback<Void> callback) {
        refreshFictionsFromCloud(forceQuery, true, callback);
    }

    public void refreshFictionsFromCloud(final boolean forceQuery, final boolean incremental, final AsyncOperationCallback<Void> callback) {
        // Without forceQuery, a missing personal account fails at once; the failure is posted
        // through MainThread.runLater rather than called inside this method.
        if (!forceQuery && !mAccountManager.hasAccount(PersonalAccount.class)) {
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(-1, "");
                }
            });

            return;
        }

        // The account is resolved before any loading; a query error fails the callback with -1 and
        // an empty message, dropping the account manager's message.
        mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                // 首先从本地缓存加载数据
                loadFictionEssentialsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void result) {
                        // Essentials must be loaded first, because onSessionOpen snapshots
                        // mPurchasedFictions and the incremental merge looks entries up in it.
                        final LoginAccountInfo ai = loginAccountInfo();
                        // ReloginSession is keyed by the captured account uuid; the work goes
                        // through onTry, onSucceed, onFail and retryOnCondition.
                        new ReloginSession(ai.mAccountUuid, PrivateSessionConfig.VALUE) {
                            // Session state: the old snapshot captured on open, both raw server
                            // results, the snapshot built in onTry, the entries reported as newly
                            // added, and whether the server returned any entry.
                            private PurchasedFictions mOldPurchasedFictions = null;
                            private WebQueryResult<DkCloudPurchasedFictionInfo[]> mServerVisibleResult = null;
                            private WebQueryResult<List<DkCloudPurchasedFictionInfo>> mServerHiddenResult = null;
                            private PurchasedFictions mUpdatedFictions = null;
                            private List<DkCloudStoreBook> newFictions = new ArrayList<>();

                            private boolean mChanged = false;

                            @Override
                            protected void onSessionOpen() {
                                super.onSessionOpen();

                                // If the account already changed, mOldPurchasedFictions stays null
                                // and onTry fails the session before any server call.
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    return;
                                }

                                mOldPurchasedFictions = mPurchasedFictions;
                            }

                            @Override
                            public void onTry() throws Exception {
                                // Guards against a session opened for an account that is no longer
                                // signed in; WebSessionFailException sends the session down the
                                // fail path.
                                if (mOldPurchasedFictions == null) {
                                    throw new WebSessionFailException();
                                }

                                UserPurchasedFictionsCache cache = new UserPurchasedFictionsCache(ai);
                                cache.upgradeVersion();

                                // The stored info carries the last full refresh time in
                                // milliseconds and the last purchase time in seconds; both feed
                                // the since cutoff below.
                                DkUserPurchasedFictionsInfo info = cache.queryInfo();
                                DkStoreOrderService orderService = new DkStoreOrderService(this, ai);
                                final long refreshTime = System.currentTimeMillis();
                                // Cutoff in seconds, 0 meaning list everything. Example: last full
                                // refresh 1,700,000,000,000 ms gives 1,700,000,000 s; last
                                // purchase time 1,700,000,500 is larger, so since = 1,700,000,500.
                                // A new info object has both at 0, so the first refresh is full
                                // even when incremental is true.
                                final long since = incremental ? Math.max(info.mLatestFullRefreshTime / 1000, info.mLatestPurchaseTime) : 0;

                                // Both lists are fetched before any status check, so a failed
                                // hidden-list call still costs the visible-list call.
                                mServerHiddenResult = orderService.listHiddenFictionOrders(since);
                                mServerVisibleResult = orderService.listSerialOrders(since);
                                // Any non-zero status ends onTry without touching cache or memory;
                                // onSucceed then reports that status, checking the hidden list
                                // first.
                                if (mServerHiddenResult.mStatusCode != 0 || mServerVisibleResult.mStatusCode != 0) {
                                    return;
                                }

                                LinkedList<DkCloudPurchasedFiction> shownFictionInfoList = new LinkedList<DkCloudPurchasedFiction>();
                                DkCloudPurchasedFiction oldFiction;
                                // Each visible-list entry flagged hidden is appended to the
                                // hidden-list result, so the hidden loop below also handles it;
                                // this needs mServerHiddenResult.mValue to accept additions.
                                for (DkCloudPurchasedFictionInfo fictionInfo : mServerVisibleResult.mValue) {
                                    if (fictionInfo.mIsHide) {
                                        // 存在一部分状态为隐藏的被统统分到了可见接口，将它们分配到隐藏列表
                                        mServerHiddenResult.mValue.add(fictionInfo);
                                    } else {
                                        // The second argument is the hidden flag, false for
                                        // entries that stay on the visible list.
                                        DkCloudPurchasedFiction fiction = new DkCloudPurchasedFiction(fictionInfo, false);
                                        oldFiction = null;
                                        // Only incremental runs merge with an existing entry; on a
                                        // full run every server entry replaces whatever was there
                                        // before.
                                        if (since > 0) {
                                            oldFiction = mOldPurchasedFictions.queryFiction(fiction.getBookUuid());
                                        }

                                        // The merged object comes back from oldFiction.merge and
                                        // is cast; that result, not the old entry, goes into the
                                        // new list.
                                        shownFictionInfoList.add(oldFiction != null ? (DkCloudPurchasedFiction) oldFiction.merge(fiction) : fiction);

                                        // Set for every server entry, even one equal to what was
                                        // cached, so any non-empty response swaps the snapshot and
                                        // notifies listeners.
                                        mChanged = true;
                                    }
                                }

                                LinkedList<DkCloudPurchasedFiction> hiddenFictionInfoList = new LinkedList<DkCloudPurchasedFiction>();
                                for (DkCloudPurchasedFictionInfo fictionInfo : mServerHiddenResult.mValue) {
                                    // Hidden-list entries, including the ones moved over from the
                                    // visible list, are built with the hidden flag set to true.
                                    DkCloudPurchasedFiction fiction = new DkCloudPurchasedFiction(fictionInfo, true);
                                    oldFiction = null;
                                    if (since > 0) {
                                        oldFiction = mOldPurchasedFictions.queryFiction(fiction.getBookUuid());
                                    }

                                    hiddenFictionInfoList.add(oldFiction != null ? (DkCloudPurchasedFiction) oldFiction.merge(fiction) : fiction);

                                    mChanged = true;
                                }

                                // Decides which visible entries count as newly purchased; entries
                                // reached only through the hidden list are never reported as
                                // added.
                                if (!shownFictionInfoList.isEmpty()) {
                                    // With an empty old snapshot, as on the first refresh after
                                    // login, every visible entry is reported as added; otherwise
                                    // only uuids missing from the old snapshot are.
                                    if (mOldPurchasedFictions.isEmpty()) {
                                        newFictions.addAll(shownFictionInfoList);
                                    } else {
                                        for (DkCloudPurchasedFiction f : shownFictionInfoList) {
                                            if (!f.isHidden() && mOldPurchasedFictions.queryFictionEssential(f.getBookUuid()) == null) {
                                                newFictions.add(f);
                                            }
                                        }
                                    }
                                }

                                // Incremental runs start from a shallow copy of the old snapshot
                                // and keep its loaded flags; full runs start empty and are marked
                                // loaded at both tiers because they hold the whole server list.
                                if (since > 0) {
                                    mUpdatedFictions = new PurchasedFictions(mOldPurchasedFictions);
                                } else {
                                    mUpdatedFictions = new PurchasedFictions();
                                    mUpdatedFictions.mLoadedFromCache = true;
                                    mUpdatedFictions.mEssentialLoadedFromCache = true;
                                }

                                // Hidden entries go in first and visible ones last, so a uuid
                                // present in both lists ends up as its visible entry.
                                mUpdatedFictions.putFictions(hiddenFictionInfoList);
                                mUpdatedFictions.putFictions(shownFictionInfoList);

                                // Incremental runs upsert both lists into the cache; full runs
                                // first replace all cached items with the hidden list and then
                                // upsert the visible list, so the cache holds exactly the server's
                                // two lists.
                                if (since > 0) {
                                    cache.updateItems(hiddenFictionInfoList);

                                    cache.updateItems(shownFictionInfoList);
                                } else {
                                    // replaceWithItems drops every cached item not in the hidden
                                    // list, which removes purchases the server no longer returns.
                                    cache.replaceWithItems(hiddenFictionInfoList);

                                    cache.updateItems(shownFictionInfoList);
                                }

                                // Only a full run records the refresh time, in milliseconds;
                                // incremental runs leave it unchanged.
                                if (since <= 0) {
                                    info.mLatestFullRefreshTime = refreshTime;
                                }
                                // Stores the newest update time in the snapshot plus one second,
                                // so the next incremental cutoff starts after it. Example: newest
                                // update 1,700,000,900 s stores 1,700,000,901.
                                if (!mUpdatedFictions.isEmpty()) {
                                    info.mLatestPurchaseTime = mUpdatedFictions.listOrderedFictionEssentials().get(0).getUpdateTimeInSeconds() + 1;
                                }

                                // Info is written last, after all item writes, so the cutoff only
                                // moves forward once the items are stored.
                                cache.updateInfo(info);
                            }

                            @Override
                            public void onSucceed() {
                                // The account is checked again on completion; a result for a
                                // different user is never installed.
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }

                                // The hidden-list status is reported before the visible-list
                                // status when both failed.
                                if (mServerHiddenResult.mStatusCode != 0) {
                                    callback.onFailed(mServerHiddenResult.mStatusCode, mServerHiddenResult.mStatusMessage);
                                } else if (mServerVisibleResult.mStatusCode != 0) {
                                    callback.onFailed(mServerVisibleResult.mStatusCode, mServerVisibleResult.mStatusMessage);
                                } else {
                                    // When the server returned no entries the in-memory snapshot
                                    // and listeners are left as they were, although onTry has
                                    // still written the cache and the info.
                                    if (mChanged) {
                                        mPurchasedFictions = mUpdatedFictions;

                                        notifyFictionsChanged();
                                        // The added event follows the changed event and carries
                                        // only the entries picked out in onTry.
                                        if (!newFictions.isEmpty()) {
                                            notifyFictionAdded(newFictions);
                                        }
                                    }

                                    callback.onSucceeded(null);
                                }
                            }

                            @Override
                            public void onFail(String failMessage) {
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }

                                // Session failure passes the session's message on with status -1.
                                callback.onFailed(-1, failMessage);
                            }

                            @Override
                            public void onException(Exception exception) {
                                // Exceptions are only logged here; the outcome is left to
                                // ReloginSession.
                                Debugger.get().printThrowable(LogLevel.ERROR, "pm", "unexpected error while updating purchased fictions.", exception);
                            }

                            @Override
                            public boolean retryOnCondition() {
                                // Retry happens only for forced queries and only when the
                                // visible-list status is one of these three codes; the hidden-list
                                // status is not consulted.
                                return (mServerVisibleResult.mStatusCode == 1001 || mServerVisibleResult.mStatusCode == 1002 || mServerVisibleResult.mStatusCode == 1003) && forceQuery;
                            }
                        }.open();
                    }

                    @Override
                    public void onFailed(int statusCode, String statusMessage) {
                        callback.onFailed(statusCode, statusMessage);
                    }

                    @Override
                    public void onCanceled() {
                        callback.onCanceled();
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String failMessage) {
                callback.onFailed(-1, "");
            }
        });
    }

    /**
     * Full cache load followed by a cloud refresh; the account check repeats inside
     * refreshFictionsFromCloud.
     */
    public void queryFictions(final boolean forceQuery, final boolean incremental, final AsyncOperationCallback<Void> callback) {
        if (!forceQuery && !mAccountManager.hasAccount(PersonalAccount.class)) {
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(-1, "");
                }
            });

            return;
        }

        mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                // Loads full items from disk first, so the refresh that follows works on full data
                // rather than essentials only.
                loadFictionsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void result) {
                        refreshFictionsFromCloud(forceQuery, incremental, callback);
                    }

                    @Override
                    public void onFailed(int statusCode, String statusMessage) {
                        callback.onFailed(statusCode, statusMessage);
                    }

                    @Override
                    public void onCanceled() {
                        callback.onCanceled();
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String failMessage) {
                callback.onFailed(-1, "");
            }
        });
    }

    /**
     * Hides one or more purchases on the server and then in the cache and memory; unlike refresh,
     * there is no early account check and a query error passes its message on.
     */
    public void hideFiction(final AsyncOperationCallback<Void> callback, final String... items) {
        mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                loadFictionEssentialsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void result) {
                        final LoginAccountInfo ai = loginAccountInfo();
                        new ReloginSession(ai.mAccountUuid, PrivateSessionConfig.VALUE) {
                            private WebQueryResult<Void> mResult = null;
                            private LinkedList<DkCloudPurchasedFiction> mUpdatedFictionList = new LinkedList<DkCloudPurchasedFiction>();

                            @Override
                            public void onTry() throws Exception {
                                // The server call comes first; a non-zero status leaves cache and
                                // memory untouched and is reported in onSucceed.
                                mResult = new DkStoreOrderService(this, ai).hideFictionOrders(true, items);
                                if (mResult.mStatusCode != 0) {
                                    return;
                                }

                                // The cache is opened only after the server accepted the change.
                                UserPurchasedFictionsCache cache = new UserPurchasedFictionsCache(ai);
                                cache.upgradeVersion();

                                DkCloudPurchasedFiction fiction;
                                // Only uuids already in the cache are updated and collected; uuids
                                // missing from the cache are still sent to the server but change
                                // nothing locally.
                                for (String bookUuid : items) {
                                    fiction = cache.queryItem(bookUuid);
                                    if (fiction != null) {
                                        fiction.setHidden(true);
                                        cache.updateItem(fiction);

                                        mUpdatedFictionList.add(fiction);
                                    }
                                }
                            }

                            @Override
                            public void onSucceed() {
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                } else if (mResult.mStatusCode != 0) {
                                    callback.onFailed(mResult.mStatusCode, mResult.mStatusMessage);
                                    return;
                                }

                                // Nothing is patched or announced when none of the given uuids
                                // were cached.
                                if (!mUpdatedFictionList.isEmpty()) {
                                    mPurchasedFictions.putFictions(mUpdatedFictionList);

                                    notifyFictionsChanged();

                                    // The hidden event receives the full items array, including
                                    // uuids that were not in the cache.
                                    notifyFictionsHidden(items);
                                }

                                callback.onSucceeded(null);
                            }

                            @Override
                            public void onFail(String failMessage) {
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }

                                callback.onFailed(-1, failMessage);
                            }

                            @Override
                            public boolean retryOnCondition() {
                                // Retries on these three status codes whatever forceQuery would
                                // have been, since this method has no such flag.
                                return mResult.mStatusCode == 1001 || mResult.mStatusCode == 1002 || mResult.mStatusCode == 1003;
                            }
                        }.open();
                    }

                    @Override
                    public void onFailed(int statusCode, String statusMessage) {
                        callback.onFailed(statusCode, statusMessage);
                    }

                    @Override
                    public void onCanceled() {
                        callback.onCanceled();
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String failMessage) {
                // Account query errors reach the caller with the account manager's message.
                callback.onFailed(-1, failMessage);
            }
        });
    }

    /**
     * Reveals a hidden purchase in the background, without a caller callback.
     */
    public void tryRevealFiction(String bookUuid) {
        if (!mAccountManager.hasAccount(PersonalAccount.class)) {
            return;
        }

        // Only fictions the in-memory snapshot marks as hidden are revealed; unknown uuids are
        // skipped.
        if (!fictionInHide(bookUuid)) {
            return;
        }

        doRevealFiction(bookUuid, AsyncOperationEmptyCallback.instance);
    }

    /**
     * Fetches one fiction's order info and store detail, merges them into the cached entry or
     * inserts a new one, then patches memory.
     */
    public void updateFictionChapterInfo(final String bookUuid, final AsyncOperationCallback<DkCloudPurchasedFiction> callback) {
        mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                loadFictionEssentialsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void result) {
                        final LoginAccountInfo ai = loginAccountInfo();
                        new WebSession(PrivateSessionConfig.VALUE) {
                            private DkCloudPurchasedFiction mUpdatedFiction = null;

                            @Override
                            protected void onSessionTry() throws Exception {
                                UserPurchasedFictionsCache cache = new UserPurchasedFictionsCache(ai);
                                cache.upgradeVersion();

                                // The cached entry is read before the network calls so that its
                                // hidden state and existing data survive the merge.
                                DkCloudPurchasedFiction oldFiction = cache.queryItem(bookUuid);

                                // The order info's fields are used as the base, and store detail
                                // fields then overwrite title, authors, chapter data, cover and
                                // latest chapter.
                                WebQueryResult<DkCloudPurchasedFictionInfo> serverResult = new DkStoreOrderService(this, ai).getSerialOrderInfo(bookUuid);
                                DkCloudPurchasedFictionInfo fictionInfo = serverResult.mValue;
                                // Any failure while fetching or copying store detail is caught so
                                // the order info can still be saved.
                                try {
                                    WebQueryResult<DkStoreFictionDetailInfo> webQueryResultForBook = new DkStoreBookService(this, null).getSerialDetail(bookUuid, true, false);
                                    fictionInfo.mTitle = webQueryResultForBook.mValue.mFictionInfo.mTitle;
                                    fictionInfo.mAuthors = webQueryResultForBook.mValue.mFictionInfo.mAuthors;
                                    fictionInfo.mChapterCount = webQueryResultForBook.mValue.mFictionInfo.mChapterCount;
                                    fictionInfo.mCoverUri = webQueryResultForBook.mValue.mFictionInfo.mCoverUri;
                                    fictionInfo.mFinish = webQueryResultForBook.mValue.mFictionInfo.mFinish;
                                    fictionInfo.mLatest = webQueryResultForBook.mValue.mFictionInfo.mLatest;
                                    fictionInfo.mLatestId = webQueryResultForBook.mValue.mFictionInfo.mLatestId;
                                } catch (Throwable throwable) {
                                    // Fallback values: empty title and cover, no authors, a
                                    // chapter count of 1, not finished, an empty latest chapter
                                    // and latest id "0".
                                    fictionInfo.mTitle = "";
                                    fictionInfo.mAuthors = new String[0];
                                    fictionInfo.mChapterCount = 1;
                                    fictionInfo.mCoverUri = "";
                                    fictionInfo.mFinish = false;
                                    fictionInfo.mLatest = "";
                                    fictionInfo.mLatestId = "0";
                                }

                                // A new entry keeps the hidden state of the cached one; with no
                                // cached entry it is visible.
                                DkCloudPurchasedFiction updatedFiction = new DkCloudPurchasedFiction(fictionInfo, oldFiction != null && oldFiction.isHidden());
                                // Existing entries are merged and updated in place in the cache;
                                // missing ones are inserted.
                                if (oldFiction != null) {
                                    mUpdatedFiction = (DkCloudPurchasedFiction) oldFiction.merge(updatedFiction);

                                    cache.updateItem(mUpdatedFiction);
                                } else {
                                    mUpdatedFiction = updatedFiction;

                                    cache.insertItem(mUpdatedFiction);
                                }
                            }

                            @Override
                            protected void onSessionSucceeded() {
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }

                                // mUpdatedFiction is set on both branches of onSessionTry, so
                                // after a normal try the snapshot is patched and listeners
                                // notified.
                                if (mUpdatedFiction != null) {
                                    mPurchasedFictions.putFiction(mUpdatedFiction);

                                    notifyFictionsChanged();
                                }

                                callback.onSucceeded(mUpdatedFiction);
                            }

                            @Override
                            protected void onSessionFailed() {
                                callback.onFailed(-1, "");
                            }

                            @Override
                            protected boolean onSessionException(Exception exception, int sessionId) {
                                Debugger.get().printThrowable(LogLevel.ERROR, "pm", String.format("unexpected error while updating purchased chapters(bookUuid: %s).", bookUuid), exception);
                                return super.onSessionException(exception, sessionId);
                            }
                        }.open();
                    }

                    @Override
                    public void onFailed(int statusCode, String statusMessage) {
                        callback.onFailed(statusCode, statusMessage);
                    }

                    @Override
                    public void onCanceled() {
                        callback.onCanceled();
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String failMessage) {
                callback.onFailed(-1, failMessage);
            }
        });
    }

    /**
     * 标记一本书的某一章节为已购买。
     *
     * @param bookUuid      要标记的书Id
     * @param chapterIdList 要标记的章节Id
     */
    public void markFictionChapterPurchased(final String bookUuid, final List<String> chapterIdList, final AsyncOperationCallback<DkCloudPurchasedFiction> callback) {
        // The chapters are added locally only; no server call is made on this path.
        mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                loadFictionEssentialsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void result) {
                        final LoginAccountInfo ai = loginAccountInfo();
                        new WebSession(PrivateSessionConfig.VALUE) {
                            private DkCloudPurchasedFiction mUpdatedFiction = null;

                            @Override
                            protected void onSessionTry() throws Exception {
                                UserPurchasedFictionsCache cache = new UserPurchasedFictionsCache(ai);
                                cache.upgradeVersion();

                                // The entry is read from disk rather than from memory, so memory
                                // entries holding only core properties do not matter here.
                                DkCloudPurchasedFiction fiction = cache.queryItem(bookUuid);
                                mUpdatedFiction = fiction;

                                // If the book is not cached, nothing is written and
                                // onSessionSucceeded falls back to a server lookup.
                                if (mUpdatedFiction != null) {
                                    mUpdatedFiction.addPurchasedChapterIds(chapterIdList);

                                    cache.updateItem(mUpdatedFiction);
                                }
                            }

                            @Override
                            protected void onSessionSucceeded() {
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }

                                // The entry carrying the added chapter ids replaces the snapshot
                                // entry under the same uuid.
                                if (mUpdatedFiction != null) {
                                    mPurchasedFictions.putFiction(mUpdatedFiction);

                                    notifyFictionsChanged();

                                    callback.onSucceeded(mUpdatedFiction);
                                } else {
                                    // Fallback for books not cached: updateFictionChapterInfo
                                    // fetches and inserts the entry, and the chapter ids passed
                                    // here are not applied on this path.
                                    updateFictionChapterInfo(bookUuid, callback);
                                }
                            }

                            @Override
                            protected void onSessionFailed() {
                                callback.onFailed(-1, "");
                            }

                            @Override
                            protected boolean onSessionException(Exception exception, int sessionId) {
                                Debugger.get().printThrowable(LogLevel.ERROR, "pm", String.format("unexpected error while marking a chapter purchased(bookUuid: %s, chapterIds: %s).", bookUuid, Arrays.deepToString(chapterIdList.toArray(new String[0]))), exception);
                                return super.onSessionException(exception, sessionId);
                            }
                        }.open();
                    }

                    @Override
                    public void onFailed(int statusCode, String statusMessage) {
                        callback.onFailed(statusCode, statusMessage);
                    }

                    @Override
                    public void onCanceled() {
                        callback.onCanceled();
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String failMessage) {
                callback.onFailed(-1, failMessage);
            }
        });
    }

    /**
     * Reveals one fiction on the server, then clears the hidden flag on its cached entry and in
     * memory; the hidden-event listeners get no matching call.
     */
    private void doRevealFiction(final String bookUuid, final AsyncOperationCallback<Void> callback) {
        mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                loadFictionEssentialsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onSucceeded(Void result) {
                        final LoginAccountInfo ai = loginAccountInfo();
                        new ReloginSession(ai.mAccountUuid, PrivateSessionConfig.VALUE) {
                            private WebQueryResult<Void> mResult = null;
                            private DkCloudPurchasedFiction mUpdatedFiction = null;

                            @Override
                            public void onTry() throws Exception {
                                // The same server call as hideFiction with the flag false; a
                                // non-zero status stops before the cache is touched.
                                mResult = new DkStoreOrderService(this, ai).hideFictionOrders(false, bookUuid);
                                if (mResult.mStatusCode != 0) {
                                    return;
                                }

                                UserPurchasedFictionsCache cache = new UserPurchasedFictionsCache(ai);
                                cache.upgradeVersion();

                                DkCloudPurchasedFiction fiction = cache.queryItem(bookUuid);
                                // Only a cached entry is updated; if none exists the server change
                                // still stands but memory is not patched.
                                if (fiction != null) {
                                    fiction.setHidden(false);
                                    cache.updateItem(fiction);
                                    mUpdatedFiction = fiction;
                                }
                            }

                            @Override
                            public void onSucceed() {
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                } else if (mResult.mStatusCode != 0) {
                                    callback.onFailed(mResult.mStatusCode, mResult.mStatusMessage);
                                    return;
                                }

                                // Only the changed event fires, and only when a cached entry was
                                // updated.
                                if (mUpdatedFiction != null) {
                                    mPurchasedFictions.putFiction(mUpdatedFiction);

                                    notifyFictionsChanged();
                                }

                                callback.onSucceeded(null);
                            }

                            @Override
                            public void onFail(String failMessage) {
                                if (!ai.isSameAccount(loginAccountInfo())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }

                                callback.onFailed(-1, failMessage);
                            }

                            @Override
                            public boolean retryOnCondition() {
                                return mResult.mStatusCode == 1001 || mResult.mStatusCode == 1002 || mResult.mStatusCode == 1003;
                            }
                        }.open();
                    }

                    @Override
                    public void onFailed(int statusCode, String statusMessage) {
                        callback.onFailed(statusCode, statusMessage);
                    }

                    @Override
                    public void onCanceled() {
                        callback.onCanceled();
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String failMessage) {
                callback.onFailed(-1, failMessage);
            }
        });
    }

    /**
     * Reads all full items from the cache into a new list, sorted newest purchase first.
     */
    private List<DkCloudPurchasedFiction> queryFictionsFromCache(UserPurchasedFictionsCache cache) {
        ArrayList<DkCloudPurchasedFiction> fictions = new ArrayList<DkCloudPurchasedFiction>(cache.queryItems());
        // DkUserPurchasedFictionComparator negates comparePurchaseTimeTo, which puts the most
        // recent purchases first.
        Collections.sort(fictions, new DkUserPurchasedFictionComparator());
        return fictions;
    }

    /**
     * Same sort as queryFictionsFromCache but over core properties only, which the essentials tier
     * uses.
     */
    private List<DkCloudPurchasedFiction> queryFictionEssentialsFromCache(UserPurchasedFictionsCache cache) {
        ArrayList<DkCloudPurchasedFiction> fictions = new ArrayList<DkCloudPurchasedFiction>(cache.queryCorePropertiesOfItems());
        Collections.sort(fictions, new DkUserPurchasedFictionComparator());
        return fictions;
    }

    /**
     * Runs on the thread of whichever completion or account callback calls it; each listener is
     * called in list order.
     */
    private void notifyFictionsChanged() {
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).onCloudFictionsChanged();
        }
    }

    private void notifyFictionsHidden(String[] bookUuids) {
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).onCloudFictionsHided(bookUuids);
        }
    }

    private void notifyFictionAdded(List<DkCloudStoreBook> newFictions) {
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).onCloudFictionsAdded(newFictions);
        }
    }

    /**
     * Builds a new LoginAccountInfo on each call from the global AccountManager, not from
     * mAccountManager; comparing its result with a captured one is how stale completions are
     * detected.
     */
    private static LoginAccountInfo loginAccountInfo() {
        return new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
    }

    /**
     * onCloudFictionsChanged fires after any snapshot change; the hidden event carries the uuids
     * passed to hideFiction; the added event carries entries newly seen on a refresh.
     */
    public interface DkUserPurchasedFictionsListener {
        void onCloudFictionsChanged();

        void onCloudFictionsHided(String[] hideIdList);

        void onCloudFictionsAdded(List<DkCloudStoreBook> newFictions);
    }

    /**
     * One account's snapshot, keyed by book uuid, so putting an entry for an existing uuid
     * replaces it.
     */
    private static class PurchasedFictions {
        /**
         * Set once essentials have been read from disk or supplied in full by a refresh;
         * loadFictionEssentialsFromCache then succeeds without I/O.
         */
        private boolean mEssentialLoadedFromCache = false;
        /**
         * Set once full items are in memory; listVisibleFictions and listHiddenFictions return
         * nothing until it is true.
         */
        private boolean mLoadedFromCache = false;
        /**
         * ConcurrentHashMap lets the getters read while a patch is underway; it throws
         * NullPointerException for null keys or values, so lookups with a null uuid throw.
         */
        private final ConcurrentHashMap<String, DkCloudPurchasedFiction> mFictionMap = new ConcurrentHashMap<String, DkCloudPurchasedFiction>();

        public PurchasedFictions() {

        }

        /**
         * Shallow copy: the map entries and both flags are copied, but the fiction objects are
         * shared with the source.
         */
        public PurchasedFictions(PurchasedFictions src) {
            mFictionMap.putAll(src.mFictionMap);
            mEssentialLoadedFromCache = src.mEssentialLoadedFromCache;
            mLoadedFromCache = src.mLoadedFromCache;
        }

        public DkCloudPurchasedFiction queryFictionEssential(String bookUuid) {
            return mFictionMap.get(bookUuid);
        }

        /**
         * Resolution order: a full in-memory entry, then null for owner id 1, then the disk cache
         * of the current account; any error reading the cache yields null.
         */
        public DkCloudPurchasedFiction queryFiction(String bookUuid) {
            DkCloudPurchasedFiction fiction = mFictionMap.get(bookUuid);
            // Entries loaded as essentials only fail isFullData and fall through to the disk
            // lookup.
            if (fiction != null && fiction.isFullData()) {
                return fiction;
            }

            // Book uuids whose owner id is 1 are never looked up on disk; they return null unless
            // a full entry is in memory.
            if (new DkStoreBookUuid(bookUuid).getOwnerId() == 1) {
                return null;
            }

            // The cache is opened for whichever account is signed in now, not the account this
            // snapshot was built for.
            try {
                UserPurchasedFictionsCache cache = new UserPurchasedFictionsCache(loginAccountInfo());
                cache.upgradeVersion();

                return cache.queryItem(bookUuid);
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * Sized to the whole map as an upper bound; order follows the map's iteration, not
         * purchase time.
         */
        public List<DkCloudPurchasedFiction> listVisibleFictionEssentials() {
            ArrayList<DkCloudPurchasedFiction> fictionList = new ArrayList<DkCloudPurchasedFiction>(mFictionMap.size());
            for (DkCloudPurchasedFiction fiction : mFictionMap.values()) {
                if (!fiction.isHidden()) {
                    fictionList.add(fiction);
                }
            }

            return fictionList;
        }

        public List<DkCloudPurchasedFiction> listVisibleFictions() {
            // Essentials alone are not enough here; this returns an empty list until
            // mLoadedFromCache is true.
            if (!mLoadedFromCache) {
                return Collections.emptyList();
            }

            return listVisibleFictionEssentials();
        }

        /**
         * Mirror of listVisibleFictionEssentials that keeps only the hidden entries.
         */
        public List<DkCloudPurchasedFiction> listHiddenFictionEssentials() {
            ArrayList<DkCloudPurchasedFiction> fictionList = new ArrayList<DkCloudPurchasedFiction>(mFictionMap.size());
            for (DkCloudPurchasedFiction fiction : mFictionMap.values()) {
                if (fiction.isHidden()) {
                    fictionList.add(fiction);
                }
            }

            return fictionList;
        }

        public List<DkCloudPurchasedFiction> listHiddenFictions() {
            if (!mLoadedFromCache) {
                return Collections.emptyList();
            }

            return listHiddenFictionEssentials();
        }

        /**
         * Sorted newest update first, so element 0 gives the latest update time used for the next
         * incremental cutoff.
         */
        public List<DkCloudPurchasedFiction> listOrderedFictionEssentials() {
            ArrayList<DkCloudPurchasedFiction> fictions = new ArrayList<DkCloudPurchasedFiction>(mFictionMap.values());
            Collections.sort(fictions, new Comparator<DkCloudPurchasedFiction>() {
                @Override
                public int compare(DkCloudPurchasedFiction lhs, DkCloudPurchasedFiction rhs) {
                    return -lhs.compareUpdateTimeTo(rhs);
                }
            });

            return fictions;
        }

        /**
         * Unknown uuids count as visible.
         */
        public boolean isHiddenFiction(String bookUuid) {
            DkCloudPurchasedFiction fiction = mFictionMap.get(bookUuid);
            if (fiction == null) {
                return false;
            }

            return fiction.isHidden();
        }

        public boolean isEmpty() {
            return mFictionMap.isEmpty();
        }

        /**
         * Keyed by getBookUuid, which has to be non-null for the map.
         */
        public void putFiction(DkCloudPurchasedFiction f) {
            mFictionMap.put(f.getBookUuid(), f);
        }

        /**
         * Entries are put in list order, so a later entry with the same uuid wins.
         */
        public void putFictions(List<DkCloudPurchasedFiction> fictionList) {
            for (DkCloudPurchasedFiction f : fictionList) {
                mFictionMap.put(f.getBookUuid(), f);
            }
        }
    }

    /**
     * Orders by purchase time in reverse, so the most recent purchase sorts first.
     */
    private static class DkUserPurchasedFictionComparator implements Comparator<DkCloudPurchasedFiction> {
        @Override
        public int compare(DkCloudPurchasedFiction lhs, DkCloudPurchasedFiction rhs) {
            return -lhs.comparePurchaseTimeTo(rhs);
        }
    }

    /**
     * Per-account cache header, stored as JSON; queryInfo fills the account fields the first time
     * they are empty.
     */
    private static class DkUserPurchasedFictionsInfo implements Serializable {
        public String mAccountUuid = null;

        public String mAccountName = null;

        /**
         * Seconds, set to the newest update time plus one after each refresh that leaves the
         * snapshot non-empty.
         */
        public long mLatestPurchaseTime = 0;

        /**
         * Milliseconds, written only by full refreshes; it starts at 0 and is divided by 1000 when
         * the cutoff is computed.
         */
        public long mLatestFullRefreshTime;
    }

    /**
     * Serialization glue for the list cache: the header as JSON, full items as JSON text, core
     * properties through PurchasedFictionEssential, and the book uuid as each item's key.
     */
    private static class DkUserPurchasedBooksCacheHelper extends ListCache.ListCacheHelperBase<DkUserPurchasedFictionsInfo, DkCloudPurchasedFiction, String> {

        @Override
        public JSONObject serializeInfoToJson(DkUserPurchasedFictionsInfo info) {
            return DkPublic.serializeToJson(info);
        }

        @Override
        public DkUserPurchasedFictionsInfo deserializeInfoFromJson(JSONObject jsonObject) {
            return DkPublic.deserializeFromJson(jsonObject, new DkUserPurchasedFictionsInfo(), DkUserPurchasedFictionsInfo.class);
        }

        @Override
        public String getUniqueId(DkCloudPurchasedFiction f) {
            return f.getBookUuid();
        }

        @Override
        public String serializeItemToJson(DkCloudPurchasedFiction f, String key) {
            return DkPublic.serializeToJsonText(f);
        }

        @Override
        public DkCloudPurchasedFiction deserializeItemFromJson(String key, String jsonText) {
            return DkPublic.deserializeFromJsonText(jsonText, DkCloudPurchasedFiction.class);
        }

        @Override
        public DkCloudPurchasedFiction deserializeCorePropertiesFromJson(String key, String jsonText) {
            try {
                // Empty or malformed core-property text yields null instead of an exception.
                if (TextUtils.isEmpty(jsonText)) {
                    return null;
                }

                // Parses the text into a PurchasedFictionEssential and wraps it, so the entry
                // holds core properties only.
                return new DkCloudPurchasedFiction(new DkCloudPurchasedFiction.PurchasedFictionEssential(new JSONObject(jsonText)));
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * The write-side counterpart of deserializeCorePropertiesFromJson, storing only what
         * PurchasedFictionEssential keeps.
         */
        @Override
        public String serializeItemCorePropertiesToJson(DkCloudPurchasedFiction f) {
            return new DkCloudPurchasedFiction.PurchasedFictionEssential(f).convertToJson().toString();
        }
    }

    /**
     * Shared base for the current and legacy caches, which differ only by name prefix and upgrade
     * steps.
     */
    private static abstract class UserPurchasedFictionsCacheBase extends BackupedDatabaseListCache<DkUserPurchasedFictionsInfo, DkCloudPurchasedFiction, String> {
        protected final LoginAccountInfo mLoginAccountInfo;

        protected UserPurchasedFictionsCacheBase(LoginAccountInfo ai, String baseUuid) {
            // The store name is the prefix, "_" and the account uuid, so each account has its own
            // cache; with prefix P and uuid U it is "P_U".
            super(baseUuid + "_" + ai.mAccountUuid, DataItemGsonHelper.Default, new DkUserPurchasedBooksCacheHelper(), 0);
            mLoginAccountInfo = ai;
        }

        /**
         * Fills in the account uuid and login name when the stored header has none, and writes the
         * header back so this happens only once.
         */
        @Override
        public DkUserPurchasedFictionsInfo queryInfo() {
            DkUserPurchasedFictionsInfo r = super.queryInfo();
            if (TextUtils.isEmpty(r.mAccountUuid)) {
                r.mAccountUuid = mLoginAccountInfo.mAccountUuid;
                r.mAccountName = mLoginAccountInfo.mAccountLoginName;
                updateInfo(r);
            }

            return r;
        }
    }

    /**
     * Main per-account store for purchased fictions, at version 5.
     */
    private static class UserPurchasedFictionsCache extends UserPurchasedFictionsCacheBase {
        private static final String CACHE_KEY_PREFIX = "UserPurchasedFictionsCache";
        private static final int PREVIOUS_VERSION_3 = 3;
        private static final int PREVIOUS_VERSION_2 = 2;
        private static final int PREVIOUS_VERSION_4 = 4;
        private static final int CURRENT_VERSION = 5;

        public UserPurchasedFictionsCache(LoginAccountInfo ai) {
            super(ai, CACHE_KEY_PREFIX);
        }

        /**
         * Upgrade steps are cumulative: from version 1 all three steps run (clear, rewrite, merge
         * hidden), from 2 the rewrite and the merge, from 3 or 4 only the merge, and at 5 none of
         * them.
         */
        public void upgradeVersion() {
            upgradeVersion(CURRENT_VERSION, new ListCache.UpgradeHandler() {
                @Override
                public void onUpgrade(int previousVersion) {
                    // Caches older than version 2 are discarded completely, both items and header.
                    if (previousVersion < PREVIOUS_VERSION_2) {
                        clearItems();
                        updateInfo(null);
                    }

                    // Reads every item and stores it again through replaceWithItems, rewriting the
                    // whole set with the current helper.
                    if (previousVersion < PREVIOUS_VERSION_3) {
                        Collection<DkCloudPurchasedFiction> oldItems = queryItems();
                        replaceWithItems(oldItems);
                    }

                    // Moves entries from the legacy hidden-fiction cache into this one with the
                    // hidden flag set; the legacy cache is upgraded before it is read.
                    if (previousVersion < CURRENT_VERSION) {
                        HideUserPurchasedFictionsCache hiddenFictionsCache = new HideUserPurchasedFictionsCache(mLoginAccountInfo);
                        hiddenFictionsCache.upgradeVersion();

                        Collection<DkCloudPurchasedFiction> oldItems = hiddenFictionsCache.queryItems();
                        for (DkCloudPurchasedFiction fiction : oldItems) {
                            fiction.setHidden(true);
                        }

                        insertItems(oldItems);
                    }
                }
            });
        }
    }

    /**
     * Legacy store of hidden purchases under its own prefix; the shown code reads it only while
     * UserPurchasedFictionsCache is upgraded.
     */
    private static class HideUserPurchasedFictionsCache extends UserPurchasedFictionsCacheBase {
        private static final String HIDE_CACHE_KEY_PREFIX = "UserPurchasedHidedFictionsCachePrefix";
        private static final int PREVIOUS_HIDE_VERSION_1 = 1;
        private static final int PREVIOUS_HIDE_VERSION_2 = 2;
        private static final int CURRENT_HIDE_VERSION = 3;

        public HideUserPurchasedFictionsCache(LoginAccountInfo ai) {
            super(ai, HIDE_CACHE_KEY_PREFIX);
        }

        /**
         * From version 0 both steps run; from versions 1 and 2 only the rewrite runs; at 3 nothing
         * runs.
         */
        public void upgradeVersion() {
            upgradeVersion(CURRENT_HIDE_VERSION, new ListCache.UpgradeHandler() {
                @Override
                public void onUpgrade(int previousVersion) {
                    // Caches below version 1 lose all items and their header.
                    if (previousVersion < PREVIOUS_HIDE_VERSION_1) {
                        clearItems();
                        updateInfo(null);
                    }

                    // Rewrites the remaining items through replaceWithItems before the main cache
                    // reads them.
                    if (previousVersion < CURRENT_HIDE_VERSION) {
                        Collection<DkCloudPurchasedFiction> oldItems = queryItems();
                        replaceWithItems(oldItems);
                    }
                }
            });
        }
    }

    /**
     * Every session in this class uses this one config, so they all share a single queue named
     * after this nested class.
     */
    private static class PrivateSessionConfig {
        private static final WebSessionConfig VALUE = new WebSessionConfig.Builder().queueName(PrivateSessionConfig.class.getName()).build();
    }
}
