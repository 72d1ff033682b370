/*
 * Keeps, for the logged-in account, a database cache of per-book reading-note summaries and an
 * in-memory total of annotations, and tells registered listeners when either changes. An account
 * listener recovers the account's cache at login and then refreshes from the cloud, and at logoff
 * it destroys the old account's cache and resets the total to zero. queryNotes first loads
 * purchased-book essentials and then purchased-fiction essentials, so that fillBookInfo can add
 * titles and covers. It then either reads the cached list, reports it and goes on to a cloud
 * fetch, or fetches from the cloud directly. The cache stores the total in its info record, where
 * -1 means it must be recomputed by summing the per-book counts. Each asynchronous completion
 * compares the account it started with against the current one and drops results that belong to
 * another account.
 */
package com.evlerio.reader.domain.cloud;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.common.LocalSessionConfig;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.common.cache.DataItemJSONObjectHelper;
import com.evlerio.reader.common.cache.DatabaseListCache;
import com.evlerio.reader.common.cache.ListCache;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.store.CloudSessionConfig;
import com.evlerio.reader.domain.store.DkAnnotationBookInfo;
import com.evlerio.reader.domain.store.DkAnnotationsInfo;
import com.evlerio.reader.domain.store.DkSyncService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Singleton holding the notes state; startup creates the instance and get returns it.
 */
public class DkUserReadingNotesManager implements Singleton {
    private static final SingletonWrapper<DkUserReadingNotesManager> sWrapper = new SingletonWrapper<>();
    private final AccountListener mAccountListener;
    private final LinkedList<DkUserReadingNotesListener> mListeners;
    private final AccountManager mAccountManager;
    /**
     * Total annotation count for the current account. It is loaded from the cache info or from a
     * cloud fetch, moved by deltas in updateNoteCache and updateIdeaCache, and set back to 0 at
     * logoff.
     */
    private long mNoteCount;
    /**
     * Account whose cache is in use. Async paths capture it at start and compare it with
     * isSameAccount at completion, so that results for a different account are turned into errors
     * instead of being applied.
     */
    private LoginAccountInfo mLoginAccountInfo;

    private DkUserReadingNotesManager(final AccountManager accountAgent) {
        mNoteCount = 0;
        mListeners = new LinkedList<>();
        mAccountManager = accountAgent;
        mAccountListener = new AccountListener() {
            @Override
            public void onAccountLoginedTopHalf(BaseAccount account) {
                // Switches to the new account and recovers its cache before the bottom half runs
                // the cloud refresh.
                mLoginAccountInfo = new LoginAccountInfo(account);
                UserReadingNotesCache cache = new UserReadingNotesCache(mLoginAccountInfo);
                cache.recover();
            }

            @Override
            public void onAccountLoginedBottomHalf(BaseAccount account) {
                // The refresh uses a handler that does nothing, so only its side effects matter:
                // the cache is rewritten, mNoteCount is updated and listeners are notified.
                refreshNotesFromCloud();
            }

            @Override
            public void onAccountLogoff(BaseAccount account) {
                // Captures the outgoing account now, because the session runs later and
                // mLoginAccountInfo is replaced with Empty below.
                final LoginAccountInfo accountInfo = mLoginAccountInfo;
                new WebSession(LocalSessionConfig.VALUE) {
                    @Override
                    protected void onSessionFailed() {
                    }

                    @Override
                    protected void onSessionSucceeded() {
                    }

                    @Override
                    protected void onSessionTry() throws Exception {
                        UserReadingNotesCache cache = new UserReadingNotesCache(accountInfo);
                        cache.destroy();
                    }
                }.open();

                // Clears the in-memory state at once, whatever the cache-destroy session does, and
                // tells listeners that the total is now 0.
                mLoginAccountInfo = LoginAccountInfo.Empty;
                mNoteCount = 0;
                notifyAnnotationCountChanged();
            }

            @Override
            public void onAccountDetailChanged(BaseAccount account) {
            }
        };
        // The initial account is read through the static AccountManager.get() and not through the
        // agent passed in. The listener is only registered later, inside runPreReady.
        mLoginAccountInfo = new LoginAccountInfo(AccountManager.get().getUserAccount());
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                mAccountManager.addAccountListener(mAccountListener);
            }
        });
    }

    public static void startup(AccountManager accountAgent) {
        sWrapper.set(new DkUserReadingNotesManager(accountAgent));
    }

    public static DkUserReadingNotesManager get() {
        return sWrapper.get();
    }

    /**
     * Ignores null and listeners already registered, so each listener is notified at most once per
     * event.
     */
    public void addListener(DkUserReadingNotesListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DkUserReadingNotesListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public long getNoteCount() {
        return mNoteCount;
    }

    public void loadNoteCountFromCache(final AsyncOperationCallback<Void> callback) {
        // With no account there is nothing to load; the callback succeeds and mNoteCount keeps its
        // value.
        if (mLoginAccountInfo.isMiAccountEmpty()) {
            callback.onSucceeded(null);
            return;
        }

        final LoginAccountInfo accountInfo = mLoginAccountInfo;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private long mResultNoteCount = 0;

            @Override
            protected Void doInBackground(Void... params) {
                UserReadingNotesCache cache = new UserReadingNotesCache(accountInfo);
                // Upgrading before reading means an old-format cache is either cleared or has its
                // total marked -1, and the -1 is handled just below.
                cache.upgradeVersion();
                DkUserReadingNotesCacheInfo info = cache.queryInfo();
                mResultNoteCount = info.mReadingNoteCount;
                // -1 means the stored total is stale. It is rebuilt by summing the per-book
                // annotation counts and then saved, so the next load reads it directly. For
                // example, books with 4 and 6 annotations store 10.
                if (mResultNoteCount == -1) {
                    mResultNoteCount = 0;
                    DkCloudNoteBookInfo[] cacheItems = queryItemsFromCache(cache);
                    for (int i = 0; i < cacheItems.length; i++) {
                        mResultNoteCount += cacheItems[i].getAnnotationCount();
                    }
                    info.mReadingNoteCount = mResultNoteCount;
                    cache.updateInfo(info);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                if (!accountInfo.isSameAccount(mLoginAccountInfo)) {
                    callback.onFailed(-1, "");
                    return;
                }

                mNoteCount = mResultNoteCount;
                notifyAnnotationCountChanged();
                callback.onSucceeded(null);
            }
        };

        AsyncTaskUtils.exe(task, new Void[0]);
    }

    /**
     * Records a new note count for one cached book. If the book is not in the cache, nothing
     * changes and no listener is called. The difference from the stored note count is applied to
     * both the persisted total and mNoteCount. For example, a stored count of 5 and a new count of
     * 8 give delta 3, and a total of 40 becomes 43.
     */
    public void updateNoteCache(String bookUuid, int annotationCount) {
        UserReadingNotesCache cache = new UserReadingNotesCache(mLoginAccountInfo);
        cache.upgradeVersion();
        DkCloudNoteBookInfo cacheItem = cache.queryItem(bookUuid);
        if (cacheItem == null) {
            return;
        }

        int delta = annotationCount - cacheItem.getNoteCount();

        cacheItem.setNoteCount(annotationCount);
        cacheItem.setLastDate(new Date());
        fillBookInfo(cacheItem);
        // A book whose annotation count reaches 0 is removed from the cache instead of being kept
        // with an empty entry.
        if (cacheItem.getAnnotationCount() == 0) {
            cache.deleteItemWithKey(bookUuid);
        } else {
            cache.updateItem(cacheItem);
        }

        // 更新列表总的计数
        DkUserReadingNotesCacheInfo cacheInfo = cache.queryInfo();
        // A total of -1 is left as it is, because it is pending a full recount that will pick up
        // the new per-book value.
        if (cacheInfo.mReadingNoteCount >= 0) {
            cacheInfo.mReadingNoteCount += delta;
            cache.updateInfo(cacheInfo);
        }

        // 更新内存中计数
        mNoteCount += delta;
        notifyAnnotationCountChanged();
        notifyBookAnnotationCountChanged(cacheItem);
    }


    /**
     * Same flow as updateNoteCache, but the delta is taken from the idea count. For example, 2
     * ideas becoming 0 gives delta -2, and the item is deleted if its annotation count is now 0.
     */
    public void updateIdeaCache(String bookUuid, int ideaCount) {
        UserReadingNotesCache cache = new UserReadingNotesCache(mLoginAccountInfo);
        cache.upgradeVersion();
        DkCloudNoteBookInfo cacheItem = cache.queryItem(bookUuid);
        if (cacheItem == null) {
            return;
        }

        int delta = ideaCount - cacheItem.getIdeaCount();

        cacheItem.setIdeaCount(ideaCount);
        cacheItem.setLastDate(new Date());

        fillBookInfo(cacheItem);
        if (cacheItem.getAnnotationCount() == 0) {
            cache.deleteItemWithKey(bookUuid);
        } else {
            cache.updateItem(cacheItem);
        }

        // 更新列表总的计数
        DkUserReadingNotesCacheInfo cacheInfo = cache.queryInfo();
        if (cacheInfo.mReadingNoteCount >= 0) {
            cacheInfo.mReadingNoteCount += delta;
            cache.updateInfo(cacheInfo);
        }

        // 更新内存中计数
        mNoteCount += delta;
        notifyAnnotationCountChanged();
        notifyBookAnnotationCountChanged(cacheItem);
    }

    /**
     * A cloud-only fetch that is not forced. Its results reach callers through listener
     * notifications, not through the handler.
     */
    public void refreshNotesFromCloud() {
        queryNotes(false, false, new FetchReadingNoteHandler() {
            @Override
            public void onFetchReadingNoteOk(DkCloudNoteBookInfo[] infos, boolean isCache) {
            }

            @Override
            public void onFetchReadingNoteError(String error) {
            }
        });
    }

    /**
     * Loads book essentials, then fiction essentials, then the notes; any failure or cancel along
     * that chain reports an error with an empty message. A null account passes the first check;
     * only a non-null empty account is rejected, and forceUpdate bypasses even that. With
     * useCache, the handler can be called twice: first with the cached list and fromCache true,
     * then with the cloud result or an error.
     */
    public void queryNotes(final boolean forceUpdate, final boolean useCache, final FetchReadingNoteHandler handler) {
        final Account userAccount = mAccountManager.getUserAccount();
        if (!forceUpdate && userAccount != null && userAccount.isEmpty()) {
            handler.onFetchReadingNoteError("");
            return;
        }
        // The essentials must be loaded first because fillBookInfo reads book and fiction data
        // through getBookEssential and getFictionEssential.
        DkUserPurchasedBooksManager.get().loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
            @Override
            public void onSucceeded(Void param) {
                DkUserPurchasedFictionsManager.get().loadFictionEssentialsFromCache(new AsyncOperationCallback<Void>() {
                    @Override
                    public void onFailed(int code, String desc) {
                        handler.onFetchReadingNoteError("");
                    }

                    @Override
                    public void onCanceled() {
                        handler.onFetchReadingNoteError("");
                    }

                    @Override
                    public void onSucceeded(Void param) {
                        if (useCache) {
                            doGetUserNotesCache(forceUpdate, handler);
                        } else {
                            doGetUserNotes(forceUpdate, handler);
                        }
                    }
                });
            }

            @Override
            public void onFailed(int code, String desc) {
                handler.onFetchReadingNoteError("");
            }

            @Override
            public void onCanceled() {
                handler.onFetchReadingNoteError("");
            }
        });
    }

    /**
     * Refreshes the account, re-keys mLoginAccountInfo to it, then runs a ReloginSession that
     * fetches all annotated books from the sync service and rewrites the cache.
     */
    private void doGetUserNotes(final boolean forceUpdate, final FetchReadingNoteHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onFetchReadingNoteError(error);
            }

            @Override
            public void onQueryAccountOk(Account account) {
                mLoginAccountInfo = new LoginAccountInfo(account);
                final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;
                ReloginSession session = new ReloginSession(loginAccountInfo.mAccountUuid, CloudSessionConfig.VALUE) {
                    private WebQueryResult<DkAnnotationsInfo> result = null;
                    private DkCloudNoteBookInfo[] mResultNotes = new DkCloudNoteBookInfo[0];
                    // Stays -1 unless the fetch returns status 0. It is only read on that success
                    // path.
                    private long newReadingNoteCount = -1;

                    // A login-required status triggers a retry only for forced fetches. Otherwise
                    // it falls through to onSucceed, which reports an error.
                    @Override
                    public boolean retryOnCondition() {
                        // status 1: login required
                        return result.mStatusCode == 1 && forceUpdate;
                    }

                    @Override
                    public void onTry() throws Exception {
                        UserReadingNotesCache cache = new UserReadingNotesCache(loginAccountInfo);
                        cache.upgradeVersion();
                        // Info is read before the network call, so its account fields survive when
                        // it is rewritten with the new total and refresh time.
                        DkUserReadingNotesCacheInfo oldCacheInfo = cache.queryInfo();
                        result = new DkSyncService(this, loginAccountInfo).getBookAnnotation();
                        LinkedList<DkCloudNoteBookInfo> noteList = new LinkedList<>();
                        // Only status 0 touches the cache. On any other status the cached list and
                        // info are left unchanged, and mResultNotes stays empty.
                        if (result.mStatusCode == 0) {
                            for (DkAnnotationBookInfo bookInfo : result.mValue.mBookInfos) {
                                noteList.add(new DkCloudNoteBookInfo(bookInfo, DkBook.isDkStoreBook(bookInfo.mBookUuid)));
                            }
                            mResultNotes = noteList.toArray(new DkCloudNoteBookInfo[0]);
                            // The list is sorted newest-first before it is stored and returned,
                            // which matches the order queryItemsFromCache gives.
                            Arrays.sort(mResultNotes, new DkUserNoteBookInfoComparator());
                            // The fetched list replaces the whole cached list, so books no longer
                            // on the server drop out of the cache.
                            cache.replaceWithItems(mResultNotes);
                            DkUserReadingNotesCacheInfo newCacheInfo = oldCacheInfo;
                            newCacheInfo.mLatestFullRefreshTime = System.currentTimeMillis();
                            // The total is recomputed from scratch rather than adjusted, so any
                            // earlier -1 or drift is cleared here.
                            newCacheInfo.mReadingNoteCount = 0;
                            for (int i = 0; i < mResultNotes.length; i++) {
                                newCacheInfo.mReadingNoteCount += mResultNotes[i].getAnnotationCount();
                            }
                            cache.updateInfo(newCacheInfo);
                            newReadingNoteCount = newCacheInfo.mReadingNoteCount;
                        }
                    }

                    @Override
                    public void onSucceed() {
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            handler.onFetchReadingNoteError("");
                            return;
                        }
                        // A non-zero status is reported as an error with an empty message;
                        // mNoteCount and listeners are left untouched.
                        if (result.mStatusCode != 0) {
                            handler.onFetchReadingNoteError("");
                            return;
                        } else {
                            mNoteCount = newReadingNoteCount;
                            notifyAnnotationCountChanged();

                            // Titles and covers are filled in just before the array is handed to
                            // the handler; the cache was written without them.
                            fillBookInfo(mResultNotes);
                            handler.onFetchReadingNoteOk(mResultNotes, false);
                        }

                    }

                    @Override
                    public void onFail(String errorMesssage) {
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            handler.onFetchReadingNoteError("");
                            return;
                        }
                        handler.onFetchReadingNoteError(errorMesssage);
                    }
                };

                session.open();
            }
        });
    }

    /**
     * Reads the cached list and total in a local session, reports them to the handler, then chains
     * into doGetUserNotes for the cloud copy. With no user account, a non-forced call fails at
     * once.
     */
    private void doGetUserNotesCache(final boolean forceUpdate, final FetchReadingNoteHandler handler) {
        if (!forceUpdate && !mAccountManager.hasUserAccount()) {
            handler.onFetchReadingNoteError("");
            return;
        }

        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onFetchReadingNoteError(error);
            }

            @Override
            public void onQueryAccountOk(Account account) {
                mLoginAccountInfo = new LoginAccountInfo(account);
                final LoginAccountInfo loginAccountInfo = mLoginAccountInfo;

                WebSession getUserNotesCacheSession = new WebSession(LocalSessionConfig.VALUE) {

                    private DkCloudNoteBookInfo[] mResultNotes = new DkCloudNoteBookInfo[0];
                    private long mReadingNoteCount = 0;

                    @Override
                    protected void onSessionFailed() {
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            handler.onFetchReadingNoteError("");
                            return;
                        }
                        handler.onFetchReadingNoteError("");
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        if (!loginAccountInfo.isSameAccount(mLoginAccountInfo)) {
                            handler.onFetchReadingNoteError("");
                            return;
                        }

                        mNoteCount = mReadingNoteCount;
                        notifyAnnotationCountChanged();

                        fillBookInfo(mResultNotes);
                        // The cached result is delivered first with fromCache true. The cloud
                        // fetch that follows calls the same handler again.
                        handler.onFetchReadingNoteOk(mResultNotes, true);

                        doGetUserNotes(forceUpdate, handler);
                    }

                    @Override
                    protected void onSessionTry() throws Exception {
                        UserReadingNotesCache cache = new UserReadingNotesCache(loginAccountInfo);
                        cache.upgradeVersion();
                        mResultNotes = queryItemsFromCache(cache);
                        DkUserReadingNotesCacheInfo info = cache.queryInfo();
                        mReadingNoteCount = info.mReadingNoteCount;
                        // The same -1 recount rule as loadNoteCountFromCache. For example, cached
                        // books with 3 and 7 annotations store 10.
                        if (mReadingNoteCount == -1) {
                            mReadingNoteCount = 0;
                            for (DkCloudNoteBookInfo note : mResultNotes) {
                                mReadingNoteCount += note.getAnnotationCount();
                            }
                            info.mReadingNoteCount = mReadingNoteCount;
                            cache.updateInfo(info);
                        }
                    }
                };

                getUserNotesCacheSession.open();
            }
        });
    }

    /**
     * Returns the cached items as an array ordered newest-first by last date; an empty cache gives
     * an empty array.
     */
    private DkCloudNoteBookInfo[] queryItemsFromCache(UserReadingNotesCache cache) {
        DkCloudNoteBookInfo[] makeArray = new DkCloudNoteBookInfo[0];
        DkCloudNoteBookInfo[] retNotes = cache.queryItems().toArray(makeArray);
        Arrays.sort(retNotes, new DkUserNoteBookInfoComparator());
        return retNotes;
    }

    /**
     * Only notes where isEvlerioBookNote is true and whose book name is empty are filled.
     * Purchased-book data is used before fiction data, and a note found in neither is left
     * unchanged.
     */
    private void fillBookInfo(final DkCloudNoteBookInfo... notes) {
        for (DkCloudNoteBookInfo item : notes) {
            if (item.isEvlerioBookNote() && TextUtils.isEmpty(item.getBookName())) {
                DkCloudPurchasedBook book = DkUserPurchasedBooksManager.get().getBookEssential(item.getBookUuid());
                DkCloudPurchasedFiction fiction = DkUserPurchasedFictionsManager.get().getFictionEssential(item.getBookUuid());

                if (book != null) {
                    item.setTitle(book.getTitle());
                    item.setBookEditor(book.getEditorLine());
                    item.setBookAuthor(book.getAuthorLine());
                    item.setBookCoverUrl(book.getCoverUri());
                } else if (fiction != null) {
                    item.setTitle(fiction.getTitle());
                    item.setBookEditor(fiction.getEditorLine());
                    item.setBookAuthor(fiction.getAuthorLine());
                    item.setBookCoverUrl(fiction.getCoverUri());
                }
            }
        }
    }

    /**
     * Fans a deletion out to every registered listener, in the order they were added.
     */
    protected void notifyAnnotationDeleted(String bookid, DkCloudAnnotation[] notes) {
        for (DkUserReadingNotesListener listener : mListeners) {
            listener.onBookCloudAnnotationDeleted(bookid, notes);
        }
    }

    private void notifyAnnotationCountChanged() {
        for (DkUserReadingNotesListener listener : mListeners) {
            listener.onCloudAnnotationCountChanged();
        }
    }

    private void notifyBookAnnotationCountChanged(DkCloudNoteBookInfo book) {
        for (DkUserReadingNotesListener listener : mListeners) {
            listener.onBookCloudAnnotationCountChanged(book);
        }
    }

    /**
     * Callbacks fired on the listeners registered through addListener.
     */
    public interface DkUserReadingNotesListener {
        /* description
        *   call when some book's cloud annotation was deleted
        * parameter:
        *   bookUuid        the uuid of the book which annotation was deleted
        *   annotations     a set of annotations that were deleted
        * */
        public void onBookCloudAnnotationDeleted(String bookUuid, DkCloudAnnotation[] annotations);

        /* description
        *   call when book's annotation count has changed
        * */
        public void onBookCloudAnnotationCountChanged(DkCloudNoteBookInfo book);

        /* description
        *   call when total annotation count has changed
        * */
        public void onCloudAnnotationCountChanged();
    }

    /**
     * Receives results from queryNotes. On the cache path onFetchReadingNoteOk may be called
     * twice, cached first.
     */
    public interface FetchReadingNoteHandler {

        void onFetchReadingNoteOk(DkCloudNoteBookInfo[] items, boolean fromCache);

        void onFetchReadingNoteError(String error);
    }

    /**
     * Database list cache whose key is the prefix plus the account uuid, so each account's notes
     * and info are stored apart. Items are keyed by book uuid through
     * DkUserReadingNotesCacheHelper.
     */
    private static class UserReadingNotesCache extends DatabaseListCache<DkUserReadingNotesCacheInfo, DkCloudNoteBookInfo, JSONObject> {
        private static final String CACHE_KEY_PREFIX = "UserReadingNotesCachePrefix";
        private static final int CURRENT_VERSION = 3;
        private static final int PREVIOUS_VERSION_1 = 1;
        private final LoginAccountInfo mLoginAccountInfo;

        public UserReadingNotesCache(LoginAccountInfo accountInfo) {
            super(CACHE_KEY_PREFIX + "_" + accountInfo.mAccountUuid, DataItemJSONObjectHelper.Default, new DkUserReadingNotesCacheHelper(), 0);
            mLoginAccountInfo = accountInfo;
        }

        @Override
        public DkUserReadingNotesCacheInfo queryInfo() {
            // An info record with no account uuid is stamped with the current account's uuid and
            // login name and saved, so later reads find it filled.
            DkUserReadingNotesCacheInfo info = super.queryInfo();
            if (TextUtils.isEmpty(info.mAccountUuid)) {
                info.mAccountUuid = mLoginAccountInfo.mAccountUuid;
                info.mAccountName = mLoginAccountInfo.mAccountLoginName;
                updateInfo(info);
            }
            return info;
        }

        /**
         * Brings the stored data up to CURRENT_VERSION. The handler receives the stored version:
         * below 1, items and info are wiped; otherwise items are re-saved through the current
         * serializer and the total is set to -1 so the next read recounts it. For example, a
         * stored version of 2 keeps its items but loses its total.
         */
        public void upgradeVersion() {
            upgradeVersion(CURRENT_VERSION, new ListCache.UpgradeHandler() {
                @Override
                public void onUpgrade(int oldVersion) {
                    if (oldVersion < PREVIOUS_VERSION_1) {
                        clearItems();
                        updateInfo(null);
                    } else {
                        // Re-save existing items and force the total count to be recomputed
                        Collection<DkCloudNoteBookInfo> items = queryItems();
                        replaceWithItems(items);
                        DkUserReadingNotesCacheInfo cacheInfo = queryInfo();
                        cacheInfo.mReadingNoteCount = -1;
                        updateInfo(cacheInfo);
                    }
                }
            });
        }
    }

    /**
     * Orders items by last date, newest first. The arguments are compared in reverse, so a later
     * date sorts before an earlier one.
     */
    private static class DkUserNoteBookInfoComparator implements Comparator<DkCloudNoteBookInfo> {
        @Override
        public int compare(DkCloudNoteBookInfo compared, DkCloudNoteBookInfo comparing) {
            // DESC
            return comparing.getLastDate().compareTo(compared.getLastDate());
        }
    }

    /**
     * Persisted header of the cache, serialized to JSON. mReadingNoteCount is the cached total,
     * with -1 as the recount marker; mLatestFullRefreshTime is set on each successful cloud fetch.
     */
    private static class DkUserReadingNotesCacheInfo implements Serializable {
        public String mAccountUuid = null;
        public String mAccountName = null;
        public long mLatestFullRefreshTime;
        public long mReadingNoteCount;
    }

    private static class DkUserReadingNotesCacheHelper extends ListCache.ListCacheHelperBase<DkUserReadingNotesCacheInfo, DkCloudNoteBookInfo, JSONObject> {
        @Override
        public JSONObject serializeInfoToJson(DkUserReadingNotesCacheInfo info) {
            return DkPublic.serializeToJson(info);
        }

        @Override
        public DkUserReadingNotesCacheInfo deserializeInfoFromJson(JSONObject json) {
            return DkPublic.deserializeFromJson(json, new DkUserReadingNotesCacheInfo(), DkUserReadingNotesCacheInfo.class);
        }

        @Override
        public String getUniqueId(DkCloudNoteBookInfo item) {
            // Book uuid is the item key, so queryItem, deleteItemWithKey and replaceWithItems all
            // address books by uuid, and there is one entry per book.
            return item.getBookUuid();
        }

        @Override
        public JSONObject serializeItemToJson(DkCloudNoteBookInfo item, JSONObject cached) {
            // A null item is stored as an empty JSON object.
            return item == null ? new JSONObject() : item.convertToJson();
        }

        @Override
        public DkCloudNoteBookInfo deserializeItemFromJson(String itemId, JSONObject json) {
            // Null JSON yields a null item.
            if (json == null) {
                return null;
            }
            // JSON that canCreateFromJson accepts is parsed directly. Any other JSON goes through
            // generic deserialization of its text into DkCloudNoteBookInfo.
            if (DkCloudNoteBookInfo.canCreateFromJson(json)) {
                return DkCloudNoteBookInfo.createFromJson(json);
            } else {
                return DkPublic.deserializeFromJsonText(json.toString(), DkCloudNoteBookInfo.class);
            }
        }
    }
}
