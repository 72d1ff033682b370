package com.evlerio.reader.domain.social.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.common.LocalSessionConfig;
import com.evlerio.reader.common.cache.DataItemJSONObjectHelper;
import com.evlerio.reader.common.cache.DatabaseListCache;
import com.evlerio.reader.common.cache.ListCache;
import com.evlerio.reader.common.cache.ListCacheDatabaseStore;
import com.evlerio.reader.common.cache.ListCachesDatabase;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.store.DkMessageService;
import com.evlerio.reader.domain.store.MessageSessionConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one set of message types for the personal account. It keeps the unread ids in memory and
 * caches messages per account. Read state is synced to the message service. Subclasses supply the
 * types, cache key prefix and cache limit.
 */
public abstract class DkMessagesManager implements DkMessageLooper.MessageHandler, AccountListener {

    private static final int CURRENT_VERSION = 2;
    /**
     * Static, so every manager serializes its cache access on one lock. Each session builds its
     * own MessageListCache inside it.
     */
    private static Object sLockObject = new Object();
    private final LinkedList<UnreadMessageCountListener> mListeners = new LinkedList<>();
    private final CompositeSubMessageHandler mSubHandlers = new CompositeSubMessageHandler();
    private final Context mContext;
    private final DkMessageLooper mMsgLooper;
    private final AccountManager mAccountManager;
    /**
     * Sessions capture this at start and check isSameAccount when done, so results from a previous
     * account are dropped.
     */
    private LoginAccountInfo mLoginAccountInfo = LoginAccountInfo.Empty;
    private final int[] mMessageTypes;
    private final String mCacheKeyPrefix;
    private final int mCacheLimit;
    /**
     * Always replaced, never changed in place. getLocalUnreadMessageIds returns this array itself.
     */
    private String[] mLocalUnreadMessageIds = new String[0];
    /**
     * Once true, later pages come from the cache. Reset by a first-page query and on logoff.
     */
    private boolean mUseCachedDataCompletelyIfHave = false;
    private boolean mCloudHasMore = true;

    protected DkMessagesManager(Context context, DkMessageLooper msgLooper, AccountManager accountManager, int[] messageTypes, String cacheKeyPrefix, int cacheLimit) {
        this.mContext = context;
        this.mMsgLooper = msgLooper;
        this.mAccountManager = accountManager;
        this.mMessageTypes = messageTypes;
        this.mCacheKeyPrefix = cacheKeyPrefix;
        this.mCacheLimit = cacheLimit;
        this.mLoginAccountInfo = new LoginAccountInfo(this.mAccountManager.getAccount(PersonalAccount.class));
        // Registration and the first unread load wait until the app is pre-ready.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                DkMessagesManager.this.mMsgLooper.addMessageHandler(DkMessagesManager.this);
                DkMessagesManager.this.mAccountManager.addAccountListener(DkMessagesManager.this);
                DkMessagesManager.this.queryLocalUnreadMessageIds();
            }
        });
    }

    protected LoginAccountInfo getLoginAccountInfo() {
        return this.mLoginAccountInfo;
    }

    public void addUnreadMessageCountListener(UnreadMessageCountListener listener) {
        if (listener != null && !this.mListeners.contains(listener)) {
            this.mListeners.add(listener);
        }

    }

    public void removeUnreadMessageCountListener(UnreadMessageCountListener listener) {
        this.mListeners.remove(listener);
    }

    private void notifyUnreadMessageCountChanged() {
        Iterator<UnreadMessageCountListener> iterator = this.mListeners.iterator();

        while (iterator.hasNext()) {
            UnreadMessageCountListener listener = iterator.next();
            listener.onUnreadMessageCountChanged();
        }

    }

    public int getLocalUnreadCount() {
        return this.mLocalUnreadMessageIds.length;
    }

    public String[] getLocalUnreadMessageIds() {
        return this.mLocalUnreadMessageIds;
    }

    /**
     * Does nothing when logged out. A failed load keeps the current ids.
     */
    private void queryLocalUnreadMessageIds() {
        if (!this.mLoginAccountInfo.isEmpty()) {
            final LoginAccountInfo loginAccountInfo = this.mLoginAccountInfo;
            (new WebSession(LocalSessionConfig.VALUE) {
                private DkMessagesInfo mResultInfo = null;

                protected void onSessionTry() throws Exception {
                    synchronized (DkMessagesManager.sLockObject) {
                        DkMessagesManager.MessageListCache messageListCache = new DkMessagesManager.MessageListCache(DkMessagesManager.this.mCacheKeyPrefix, loginAccountInfo, DkMessagesManager.this.mCacheLimit);
                        messageListCache.upgradeVersion();
                        this.mResultInfo = messageListCache.queryInfo();
                    }
                }

                protected void onSessionSucceeded() {
                    if (DkMessagesManager.this.mLoginAccountInfo.isSameAccount(loginAccountInfo)) {
                        DkMessagesManager.this.setUnreadMessageIds(this.mResultInfo.mUnreadMessageIds);
                    }

                }

                protected void onSessionFailed() {
                }
            }).open();
        }

    }

    /**
     * listener must be non-null. Ids not in the cache are skipped, so the result can be shorter
     * than messageIds; order follows the collection. No session is opened for an empty collection.
     */
    public void queryLocalMessages(final Collection<String> messageIds, final MessagesQueryListener listener) {
        if (this.mLoginAccountInfo.isEmpty()) {
            listener.onQueryFailed(new DkMessage[0], "");
        } else {
            if (messageIds.size() == 0) {
                listener.onQueryOk(new DkMessage[0], false);
                return;
            }

            final LoginAccountInfo loginAccountInfo = this.mLoginAccountInfo;
            (new WebSession(LocalSessionConfig.VALUE) {
                private ArrayList<DkMessage> mMessages = new ArrayList(messageIds.size());

                protected void onSessionTry() throws Exception {
                    synchronized (DkMessagesManager.sLockObject) {
                        DkMessagesManager.MessageListCache messageListCache = new DkMessagesManager.MessageListCache(DkMessagesManager.this.mCacheKeyPrefix, loginAccountInfo, DkMessagesManager.this.mCacheLimit);
                        messageListCache.upgradeVersion();
                        Iterator<String> iterator = messageIds.iterator();

                        while (true) {
                            while (iterator.hasNext()) {
                                String id = iterator.next();
                                DkMessage msg = messageListCache.queryItem(id);
                                if (msg != null) {
                                    this.mMessages.add(msg);
                                }
                            }

                            return;
                        }
                    }
                }

                protected void onSessionSucceeded() {
                    if (!loginAccountInfo.isSameAccount(DkMessagesManager.this.mLoginAccountInfo)) {
                        listener.onQueryFailed(new DkMessage[0], "");
                    } else {
                        listener.onQueryOk(this.mMessages.toArray(new DkMessage[0]), false);
                    }

                }

                protected void onSessionFailed() {
                    listener.onQueryFailed(new DkMessage[0], "");
                }
            }).open();
        }

    }

    /**
     * Clears the in-memory ids first, before the server confirms. The cache is cleared when there
     * is no pending threshold or the server accepted it. The hook runs only then, and only for the
     * same account.
     */
    public void readUnreadMessages() {
        if (!this.mLoginAccountInfo.isEmpty() && this.mLocalUnreadMessageIds.length != 0) {
            this.setUnreadMessageIds(new String[0]);
            final LoginAccountInfo loginAccountInfo = this.mLoginAccountInfo;
            (new WebSession(MessageSessionConfig.VALUE) {
                WebQueryResult<Void> mUnreadStatusUpdateResult = null;

                protected void onSessionTry() throws Exception {
                    synchronized (DkMessagesManager.sLockObject) {
                        DkMessagesManager.MessageListCache messageListCache = new DkMessagesManager.MessageListCache(DkMessagesManager.this.mCacheKeyPrefix, loginAccountInfo, DkMessagesManager.this.mCacheLimit);
                        messageListCache.upgradeVersion();
                        DkMessagesManager.DkMessagesInfo resultInfo = messageListCache.queryInfo();
                        // mUnreadThreshold is the newest unread id. Once accepted, it becomes the
                        // read threshold.
                        if (!TextUtils.isEmpty(resultInfo.mUnreadThreshold)) {
                            this.mUnreadStatusUpdateResult = (new DkMessageService(this, loginAccountInfo)).updateReadStatus(resultInfo.mUnreadThreshold, DkMessagesManager.this.mMessageTypes);
                        }

                        if (this.mUnreadStatusUpdateResult == null || this.mUnreadStatusUpdateResult.mStatusCode == 0) {
                            resultInfo.mUnreadMessageIds = new String[0];
                            resultInfo.mReadThreshold = resultInfo.mUnreadThreshold;
                            resultInfo.mUnreadThreshold = "";
                            messageListCache.updateInfo(resultInfo);
                        }

                    }
                }

                protected void onSessionSucceeded() {
                    if (DkMessagesManager.this.mLoginAccountInfo.isSameAccount(loginAccountInfo)) {
                        if (this.mUnreadStatusUpdateResult == null || this.mUnreadStatusUpdateResult.mStatusCode == 0) {
                            DkMessagesManager.this.onReadUnreadMessagesSucceeded();
                        }

                    }
                }

                protected void onSessionFailed() {
                }
            }).open();
        }

    }

    /**
     * A null listener becomes a no-op. forceQuery skips the logged-out check and enables relogin
     * retries. Every call refreshes the login info from the queried account.
     */
    public void queryMessages(final int startIndex, final int count, boolean forceQuery, final MessagesQueryListener listener) {
        MessagesQueryListener wrappedListener;
        if (listener != null) {
            wrappedListener = listener;
        } else {
            wrappedListener = new MessagesQueryListener() {
                public void onQueryOk(DkMessage[] items, boolean hasMore) {
                }

                public void onQueryCanceled() {
                }

                public void onQueryFailed(DkMessage[] items, String msg) {
                }
            };
        }

        if (!forceQuery && this.mLoginAccountInfo.isEmpty()) {
            wrappedListener.onQueryFailed(new DkMessage[0], "");
        } else {
            final MessagesQueryListener queryListener = wrappedListener;
            AccountManager.QueryAccountListener queryAccountListener = new AccountManager.QueryAccountListener() {
                public void onQueryAccountOk(Account account) {
                    DkMessagesManager.this.mLoginAccountInfo = new LoginAccountInfo(account);
                    final LoginAccountInfo loginAccountInfo = DkMessagesManager.this.mLoginAccountInfo;
                    (new ReloginSession(DkMessagesManager.this.mLoginAccountInfo.mAccountUuid, MessageSessionConfig.VALUE) {
                        private WebQueryResult<JSONArray> mCloudMessagesResult = null;
                        private WebQueryResult<Void> mUnreadStatusUpdateResult = null;
                        private DkMessage[] mResultMessages = new DkMessage[0];
                        private DkMessagesInfo mResultInfo = null;
                        // Session copies of the paging state. They are written back to the manager
                        // only in onSucceed with status 0, so a failed query leaves paging
                        // unchanged.
                        private boolean mSessionUseCachedDataCompletelyIfHave = DkMessagesManager.this.mUseCachedDataCompletelyIfHave;
                        private boolean mSessionCloudHasMore = DkMessagesManager.this.mCloudHasMore;

                        public void onTry() throws Exception {
                            DkMessageService messageService = new DkMessageService(this, loginAccountInfo);
                            synchronized (DkMessagesManager.sLockObject) {
                                DkMessagesManager.MessageListCache messageListCache = new DkMessagesManager.MessageListCache(DkMessagesManager.this.mCacheKeyPrefix, loginAccountInfo, DkMessagesManager.this.mCacheLimit);
                                messageListCache.upgradeVersion();
                                this.mResultInfo = messageListCache.queryInfo();
                                // A first page always starts fresh and consults the cloud.
                                if (startIndex == 0) {
                                    this.mSessionUseCachedDataCompletelyIfHave = false;
                                    this.mSessionCloudHasMore = true;
                                }

                                // The cache page is read first. It is what the caller gets if the
                                // cloud is skipped or fails.
                                this.mResultMessages = messageListCache.queryItems(null, null, new ListCache.LimitOption(startIndex, count)).toArray(this.mResultMessages);
                                // A pending unread threshold is reported to the server before
                                // fetching. If that fails, onTry returns early and the caller gets
                                // the cached page with a failure.
                                if (!TextUtils.isEmpty(this.mResultInfo.mUnreadThreshold)) {
                                    this.mUnreadStatusUpdateResult = messageService.updateReadStatus(this.mResultInfo.mUnreadThreshold, DkMessagesManager.this.mMessageTypes);
                                    if (this.mUnreadStatusUpdateResult.mStatusCode != 0) {
                                        return;
                                    }

                                    this.mResultInfo = messageListCache.queryInfo();
                                    this.mResultInfo.mUnreadMessageIds = new String[0];
                                    this.mResultInfo.mReadThreshold = this.mResultInfo.mUnreadThreshold;
                                    this.mResultInfo.mUnreadThreshold = "";
                                    messageListCache.updateInfo(this.mResultInfo);
                                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                        public void run() {
                                            if (loginAccountInfo.isSameAccount(DkMessagesManager.this.mLoginAccountInfo)) {
                                                DkMessagesManager.this.setUnreadMessageIds(mResultInfo.mUnreadMessageIds);
                                            }

                                        }
                                    });
                                }

                                // Go to the cloud unless cache-only paging is on. In cache-only
                                // mode, still go when the cache page is short and the cloud may
                                // have more; && binds before ||. With count 20, 12 cached items
                                // and more on the cloud, the cloud is queried.
                                if (!this.mSessionUseCachedDataCompletelyIfHave || this.mResultMessages.length < count && this.mSessionCloudHasMore) {
                                    this.mCloudMessagesResult = messageService.getMessages(startIndex, count, DkMessagesManager.this.mMessageTypes);
                                    if (this.mCloudMessagesResult.mStatusCode != 0) {
                                        return;
                                    }

                                    // Items that fail to parse or parse to null are dropped.
                                    ArrayList<DkMessage> cloudMessages = new ArrayList(this.mCloudMessagesResult.mValue.length());
                                    HashMap<String, JSONObject> idToJsonMap = new HashMap();

                                    DkMessage msg;
                                    for (int i = 0; i < this.mCloudMessagesResult.mValue.length(); ++i) {
                                        try {
                                            msg = DkMessageUtils.createMessageFromJson(this.mCloudMessagesResult.mValue.getJSONObject(i));
                                            if (msg != null) {
                                                cloudMessages.add(msg);
                                                idToJsonMap.put(msg.mMessageId, this.mCloudMessagesResult.mValue.getJSONObject(i));
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }

                                    // Sorted newest first by string comparison of ids, so index 0
                                    // is the newest. Ids are compared as text, so "9" sorts above
                                    // "10".
                                    Collections.sort(cloudMessages, new MessageIdComparator());
                                    // The status message carries the "has more" flag
                                    this.mSessionCloudHasMore = Boolean.valueOf(this.mCloudMessagesResult.mStatusMessage);
                                    this.mResultInfo = messageListCache.queryInfo();
                                    // If the newest cloud id is past the stored read threshold,
                                    // everything up to it is marked read on the server. A failure
                                    // here is swallowed and does not affect the query result.
                                    if (cloudMessages.size() > 0 && !TextUtils.isEmpty(this.mResultInfo.mReadThreshold) && cloudMessages.get(0).mMessageId.compareTo(this.mResultInfo.mReadThreshold) > 0) {
                                        try {
                                            if (messageService.updateReadStatus(cloudMessages.get(0).mMessageId, DkMessagesManager.this.mMessageTypes).mStatusCode == 0) {
                                                this.mResultInfo.mUnreadMessageIds = new String[0];
                                                this.mResultInfo.mReadThreshold = cloudMessages.get(0).mMessageId;
                                                this.mResultInfo.mUnreadThreshold = "";
                                                messageListCache.updateInfo(this.mResultInfo);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }

                                    if (cloudMessages.size() > 0 && this.mResultMessages.length > 0 && !this.mSessionUseCachedDataCompletelyIfHave) {
                                        DkMessage cloudTopMessage = cloudMessages.get(0);
                                        DkMessage cloudBottomMessage = cloudMessages.get(cloudMessages.size() - 1);
                                        DkMessage localTopMessage = this.mResultMessages[0];
                                        // If the newest cached item on this page is newer than the
                                        // cloud's newest, or at least as new as the cloud's
                                        // oldest, the cache already reaches into this cloud page.
                                        // Later pages are then read from the cache. For a cloud
                                        // page "50".."31" and a local top of "40", this switches
                                        // to cache-only.
                                        if (localTopMessage.mMessageId.compareTo(cloudTopMessage.mMessageId) > 0 || localTopMessage.mMessageId.compareTo(cloudBottomMessage.mMessageId) >= 0) {
                                            this.mSessionUseCachedDataCompletelyIfHave = true;
                                        }
                                    }

                                    ((DkMessagesCacheHelper) messageListCache.getListCacheHelper()).setIdToJsonMap(idToJsonMap);
                                    messageListCache.insertItems(cloudMessages);
                                    idToJsonMap.clear();
                                    // With nothing more on the cloud, every item is already
                                    // cached, so later pages come from the cache.
                                    if (!this.mSessionCloudHasMore) {
                                        this.mSessionUseCachedDataCompletelyIfHave = true;
                                    }

                                    // The cloud page replaces the cached page in the result.
                                    this.mResultMessages = new DkMessage[0];
                                    this.mResultMessages = cloudMessages.toArray(this.mResultMessages);
                                }

                            }
                        }

                        public void onSucceed() {
                            if (!loginAccountInfo.isSameAccount(DkMessagesManager.this.mLoginAccountInfo)) {
                                queryListener.onQueryFailed(new DkMessage[0], "");
                            } else {
                                // The cloud status overrides the read-status one. The cloud fetch
                                // only runs once the read-status update has succeeded.
                                int statusCode = 0;
                                if (this.mUnreadStatusUpdateResult != null) {
                                    statusCode = this.mUnreadStatusUpdateResult.mStatusCode;
                                }

                                if (this.mCloudMessagesResult != null) {
                                    statusCode = this.mCloudMessagesResult.mStatusCode;
                                }

                                // Unread ids from the session are applied even when the query
                                // failed.
                                DkMessagesManager.this.setUnreadMessageIds(this.mResultInfo.mUnreadMessageIds);
                                if (statusCode != 0) {
                                    queryListener.onQueryFailed(this.mResultMessages, "");
                                } else {
                                    DkMessagesManager.this.mUseCachedDataCompletelyIfHave = this.mSessionUseCachedDataCompletelyIfHave;
                                    DkMessagesManager.this.mCloudHasMore = this.mSessionCloudHasMore;
                                    queryListener.onQueryOk(this.mResultMessages, DkMessagesManager.this.mCloudHasMore);
                                }

                            }
                        }

                        public void onFail(String msg) {
                            DkMessagesManager.this.setUnreadMessageIds(this.mResultInfo.mUnreadMessageIds);
                            queryListener.onQueryFailed(this.mResultMessages, msg);
                        }

                        public boolean retryOnCondition() {
                            int status = 0;
                            if (this.mUnreadStatusUpdateResult != null) {
                                status = this.mUnreadStatusUpdateResult.mStatusCode;
                            }

                            if (this.mCloudMessagesResult != null) {
                                status = this.mCloudMessagesResult.mStatusCode;
                            }

                            // Only forced queries retry, and only on these three status codes.
                            return (status == 1001 || status == 1002 || status == 1003) && forceQuery;
                        }
                    }).open();
                }

                public void onQueryAccountError(Account account, String msg) {
                    queryListener.onQueryFailed(new DkMessage[0], "");
                }
            };
            this.mAccountManager.queryAccount(PersonalAccount.class, queryAccountListener);
        }
    }

    /**
     * listener must be non-null. An empty list succeeds without querying the account. The cache is
     * touched only after the server accepts the delete for the same account.
     */
    public void removeMessages(final List<DkMessage> messages, final MessagesDeleteListener listener) {
        if (messages.size() == 0) {
            listener.onDeleteOk();
        } else {
            AccountManager.QueryAccountListener queryAccountListener = new AccountManager.QueryAccountListener() {
                public void onQueryAccountOk(Account account) {
                    DkMessagesManager.this.mLoginAccountInfo = new LoginAccountInfo(account);
                    final LoginAccountInfo loginAccountInfo = DkMessagesManager.this.mLoginAccountInfo;
                    (new ReloginSession(DkMessagesManager.this.mLoginAccountInfo.mAccountUuid, MessageSessionConfig.VALUE) {
                        private WebQueryResult<Void> mResult = null;

                        public void onTry() throws Exception {
                            if (messages.size() > 0) {
                                DkMessageService messageService = new DkMessageService(this, loginAccountInfo);
                                String msgIdsStr = "";

                                DkMessage msg;
                                // Builds ",a,b"; the leading comma is cut below, giving "a,b".
                                for (Iterator<DkMessage> iterator = messages.iterator(); iterator.hasNext(); msgIdsStr = msgIdsStr + "," + msg.mMessageId) {
                                    msg = iterator.next();
                                }

                                this.mResult = messageService.deleteMessages(!TextUtils.isEmpty(msgIdsStr) ? msgIdsStr.substring(1) : msgIdsStr);
                            }

                        }

                        public void onSucceed() {
                            if (!loginAccountInfo.isSameAccount(DkMessagesManager.this.mLoginAccountInfo)) {
                                listener.onDeleteFailed("");
                            } else if (this.mResult.mStatusCode != 0) {
                                listener.onDeleteFailed("");
                            } else {
                                synchronized (DkMessagesManager.sLockObject) {
                                    DkMessagesManager.MessageListCache messageListCache = new DkMessagesManager.MessageListCache(DkMessagesManager.this.mCacheKeyPrefix, loginAccountInfo, DkMessagesManager.this.mCacheLimit);
                                    messageListCache.upgradeVersion();
                                    messageListCache.deleteItems(messages);
                                    // Called while holding the shared cache lock.
                                    listener.onDeleteOk();
                                }
                            }
                        }

                        public void onFail(String msg) {
                            listener.onDeleteFailed(msg);
                        }

                        public boolean retryOnCondition() {
                            // Retried on these codes whether or not the query was forced.
                            return this.mResult.mStatusCode == 1001 || this.mResult.mStatusCode == 1002 || this.mResult.mStatusCode == 1003;
                        }
                    }).open();
                }

                public void onQueryAccountError(Account account, String msg) {
                    listener.onDeleteFailed("");
                }
            };
            this.mAccountManager.queryAccount(PersonalAccount.class, queryAccountListener);
        }
    }

    /**
     * True when the message type is one of this manager's types.
     */
    public boolean isHandlerOf(DkMessage msg) {
        int[] types = this.mMessageTypes;
        int length = types.length;

        for (int i = 0; i < length; ++i) {
            int type = types[i];
            if (msg.mMessageType == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every path answers callback: false when logged out, failed, cancelled or the account
     * changed; true for an empty list. The caller's list is sorted in place.
     */
    public final void notifyNewMessagesArrived(final ArrayList<DkMessage> messages, final HashMap<String, JSONObject> idToJsonMap, final DkMessageLooper.MessageHandlerCallback callback) {
        if (this.mLoginAccountInfo.isEmpty()) {
            callback.notifyNewMessagesProcessed(false);
        } else if (messages.size() == 0) {
            callback.notifyNewMessagesProcessed(true);
        } else {
            Collections.sort(messages, new MessageIdComparator());
            final LoginAccountInfo loginAccountInfo = this.mLoginAccountInfo;
            (new WebSession(LocalSessionConfig.VALUE) {
                private DkMessagesInfo mSessionMessagesInfo = null;

                protected void onSessionTry() throws Exception {
                    synchronized (DkMessagesManager.sLockObject) {
                        DkMessagesManager.MessageListCache messageListCache = new DkMessagesManager.MessageListCache(DkMessagesManager.this.mCacheKeyPrefix, loginAccountInfo, DkMessagesManager.this.mCacheLimit);
                        messageListCache.upgradeVersion();
                        this.mSessionMessagesInfo = messageListCache.queryInfo();
                        // Raises the unread threshold to the newest arriving id. messages was just
                        // sorted newest first.
                        if (TextUtils.isEmpty(this.mSessionMessagesInfo.mUnreadThreshold) || this.mSessionMessagesInfo.mUnreadThreshold.compareTo(messages.get(0).mMessageId) < 0) {
                            this.mSessionMessagesInfo.mUnreadThreshold = messages.get(0).mMessageId;
                        }

                        // Existing unread ids keep their order. New ids are appended newest first,
                        // skipping any already present.
                        HashSet<String> unreadIdFilter = new HashSet();
                        ArrayList<String> newUnreadIdList = new ArrayList(this.mSessionMessagesInfo.mUnreadMessageIds.length + messages.size());
                        String[] unreadIds = this.mSessionMessagesInfo.mUnreadMessageIds;

                        for (int i = 0; i < unreadIds.length; ++i) {
                            String unreadId = unreadIds[i];
                            unreadIdFilter.add(unreadId);
                            newUnreadIdList.add(unreadId);
                        }

                        Iterator<DkMessage> messageIterator = messages.iterator();

                        while (true) {
                            DkMessage msg;
                            do {
                                if (!messageIterator.hasNext()) {
                                    // Keep at most the cache limit (capped at 1000) of unread ids, dropping the oldest
                                    int limit = 1000;
                                    // A non-positive limit uses 1000, so a limit of 0 keeps up to
                                    // 1000 ids.
                                    if (DkMessagesManager.this.mCacheLimit > 0 && DkMessagesManager.this.mCacheLimit < 1000) {
                                        limit = DkMessagesManager.this.mCacheLimit;
                                    }

                                    // Trims from the front. With a limit of 100 and 103 ids, the
                                    // first 3 are removed.
                                    if (newUnreadIdList.size() > limit) {
                                        int excess = newUnreadIdList.size() - limit;
                                        for (int i = 0; i < excess; ++i) {
                                            newUnreadIdList.remove(0);
                                        }
                                    }

                                    this.mSessionMessagesInfo.mUnreadMessageIds = newUnreadIdList.toArray(new String[0]);
                                    messageListCache.updateInfo(this.mSessionMessagesInfo);
                                    ((DkMessagesCacheHelper) messageListCache.getListCacheHelper()).setIdToJsonMap(idToJsonMap);
                                    messageListCache.insertItems(messages);
                                    idToJsonMap.clear();
                                    // Re-read so the in-memory ids match what was stored.
                                    this.mSessionMessagesInfo = messageListCache.queryInfo();
                                    return;
                                }

                                msg = messageIterator.next();
                            } while (unreadIdFilter.contains(msg.mMessageId));

                            newUnreadIdList.add(msg.mMessageId);
                        }
                    }
                }

                protected void onSessionSucceeded() {
                    if (!loginAccountInfo.isSameAccount(DkMessagesManager.this.mLoginAccountInfo)) {
                        callback.notifyNewMessagesProcessed(false);
                    } else {
                        DkMessagesManager.this.setUnreadMessageIds(this.mSessionMessagesInfo.mUnreadMessageIds);
                        // From here the composite answers the callback once all sub handlers
                        // finish.
                        DkMessagesManager.this.mSubHandlers.notifyNewMessagesArrived(DkMessagesManager.this, messages, callback);
                    }

                }

                protected void onSessionFailed() {
                    callback.notifyNewMessagesProcessed(false);
                }

                // A cancelled session still answers the callback.
                protected void onSessionCancelled() {
                    super.onSessionCancelled();
                    callback.notifyNewMessagesProcessed(false);
                }
            }).open();
        }

    }

    /**
     * A new handler is told the current unread state at once.
     */
    public void addSubMessageHandler(SubMessageHandler handler) {
        this.mSubHandlers.addSubMessageHandler(handler);
        handler.notifyUnreadMessagesChanged(this);
    }

    public void removeSubMessageHandler(SubMessageHandler handler) {
        this.mSubHandlers.removeSubMessageHandler(handler);
    }

    /**
     * Clears cached items and info only. The in-memory unread ids and paging flags are unchanged.
     */
    public void clearLocalMessages() {
        if (!this.mLoginAccountInfo.isEmpty()) {
            final LoginAccountInfo loginAccountInfo = this.mLoginAccountInfo;
            (new WebSession(LocalSessionConfig.VALUE) {
                protected void onSessionTry() throws Exception {
                    synchronized (DkMessagesManager.sLockObject) {
                        DkMessagesManager.MessageListCache messageListCache = new DkMessagesManager.MessageListCache(DkMessagesManager.this.mCacheKeyPrefix, loginAccountInfo, DkMessagesManager.this.mCacheLimit);
                        messageListCache.upgradeVersion();
                        messageListCache.clearItems();
                        messageListCache.clearInfo();
                    }
                }

                protected void onSessionSucceeded() {
                }

                protected void onSessionFailed() {
                }
            }).open();
        }

    }

    /**
     * ids must be non-null. Sub handlers are notified unless both old and new lists are empty.
     * Count listeners fire only when the length changes, so replacing 3 ids with 3 other ids does
     * not fire them.
     */
    private void setUnreadMessageIds(String[] ids) {
        boolean countChanged = this.mLocalUnreadMessageIds.length != ids.length;
        boolean hasUnreadChanged = this.mLocalUnreadMessageIds.length != 0 || ids.length != 0;
        this.mLocalUnreadMessageIds = ids;
        if (hasUnreadChanged) {
            this.mSubHandlers.notifyUnreadMessagesChanged(this);
        }

        if (countChanged) {
            this.notifyUnreadMessageCountChanged();
        }

    }

    public void onAccountLoginedBottomHalf(BaseAccount oldAccount) {
    }

    /**
     * The account passed in becomes the current login info; unread ids are then reloaded from its
     * cache.
     */
    public void onAccountLoginedTopHalf(BaseAccount oldAccount) {
        this.mLoginAccountInfo = new LoginAccountInfo(oldAccount);
        this.queryLocalUnreadMessageIds();
    }

    public void onAccountDetailChanged(BaseAccount oldAccount) {
    }

    /**
     * Resets paging and unread ids. The cache for the old account is not cleared.
     */
    public void onAccountLogoff(BaseAccount oldAccount) {
        this.mLoginAccountInfo = new LoginAccountInfo((Account) null);
        this.mUseCachedDataCompletelyIfHave = false;
        this.mCloudHasMore = true;
        this.setUnreadMessageIds(new String[0]);
    }

    protected void onReadUnreadMessagesSucceeded() {
    }

    /**
     * Stores messages as JSON. serializeItemToJson prefers the raw server JSON set through
     * setIdToJsonMap, then the previously stored JSON. The item's changes are synced into it; with
     * neither it returns null. Parse failures deserialize to null.
     */
    private static class DkMessagesCacheHelper extends ListCache.ListCacheHelperBase<DkMessagesInfo, DkMessage, JSONObject> {
        private HashMap<String, JSONObject> mIdToJsonMap = new HashMap();

        public DkMessagesCacheHelper() {
        }

        public void setIdToJsonMap(HashMap<String, JSONObject> jsonMap) {
            this.mIdToJsonMap = jsonMap;
        }

        public JSONObject serializeInfoToJson(DkMessagesInfo info) {
            return DkPublic.serializeToJson(info);
        }

        public DkMessagesInfo deserializeInfoFromJson(JSONObject jsoninfo) {
            return DkPublic.deserializeFromJson(jsoninfo, new DkMessagesInfo(), DkMessagesInfo.class);
        }

        public String getUniqueId(DkMessage item) {
            return item.mMessageId;
        }

        public JSONObject serializeItemToJson(DkMessage item, JSONObject preJsonObj) {
            if (this.mIdToJsonMap != null && this.mIdToJsonMap.containsKey(item.mMessageId)) {
                preJsonObj = this.mIdToJsonMap.get(item.mMessageId);
            }

            if (preJsonObj != null) {
                item.syncChangesTo(preJsonObj);
            }

            return preJsonObj;
        }

        public DkMessage deserializeItemFromJson(String uniqueId, JSONObject json) {
            DkMessage msg = null;

            try {
                msg = DkMessageUtils.createMessageFromJson(json);
            } catch (JSONException e) {
            }

            return msg;
        }
    }

    /**
     * compare puts larger ids first. The database sort option should give the same order as
     * compare.
     */
    private static class MessageIdComparator implements ListCacheDatabaseStore.DatabaseItemComparator<DkMessage> {
        MessageIdComparator() {
        }

        public int compare(DkMessage o1, DkMessage o2) {
            return o1.mMessageId.compareTo(o2.mMessageId) * -1;
        }

        public ListCachesDatabase.SortOption[] toSortOptions() {
            return new ListCachesDatabase.SortOption[]{new ListCachesDatabase.SortOption("__ITEM__KEY__", false)};
        }
    }

    /**
     * One cache per prefix and account uuid; prefix "msg" with uuid "u1" gives key "msg_u1".
     */
    private static class MessageListCache extends DatabaseListCache<DkMessagesInfo, DkMessage, JSONObject> {
        private LoginAccountInfo mLoginAccountInfo = LoginAccountInfo.Empty;

        public MessageListCache(String cacheKeyPrefix, LoginAccountInfo loginAccountInfo, int cacheLimit) {
            super(cacheKeyPrefix + "_" + loginAccountInfo.mAccountUuid, DataItemJSONObjectHelper.Default, new DkMessagesCacheHelper(), new MessageIdComparator(), cacheLimit);
            this.mLoginAccountInfo = loginAccountInfo;
        }

        public void upgradeVersion() {
            // Matches CURRENT_VERSION; change both together.
            super.upgradeVersion(2);
        }

        public DkMessagesInfo queryInfo() {
            DkMessagesInfo resultInfo = super.queryInfo();
            // An empty uuid marks first use of this cache. Defaults are filled in and saved.
            if (TextUtils.isEmpty(resultInfo.mAccountUuid)) {
                resultInfo.mAccountUuid = this.mLoginAccountInfo.mAccountUuid;
                resultInfo.mAccountName = this.mLoginAccountInfo.mAccountLoginName;
                resultInfo.mReadThreshold = "";
                resultInfo.mUnreadThreshold = "";
                resultInfo.mUnreadMessageIds = new String[0];
                this.updateInfo(resultInfo);
            }

            return resultInfo;
        }
    }

    private static class DkMessagesInfo implements Serializable {
        public String mAccountUuid = null;
        public String mAccountName = null;
        public String[] mUnreadMessageIds = new String[0];
        /**
         * Empty means nothing is waiting to be reported as read. mReadThreshold is the last id
         * reported read.
         */
        public String mUnreadThreshold = "";
        public String mReadThreshold = "";

        DkMessagesInfo() {
        }
    }

    /**
     * Fans out to its handlers; null and duplicate handlers are ignored.
     */
    public static class CompositeSubMessageHandler implements SubMessageHandler {
        private LinkedList<SubMessageHandler> mSubMessageHandlers = new LinkedList();

        public CompositeSubMessageHandler() {
        }

        public void addSubMessageHandler(SubMessageHandler handler) {
            if (handler != null && !this.mSubMessageHandlers.contains(handler)) {
                this.mSubMessageHandlers.add(handler);
            }

        }

        public void removeSubMessageHandler(SubMessageHandler handler) {
            if (handler != null) {
                this.mSubMessageHandlers.remove(handler);
            }

        }

        public void notifyUnreadMessagesChanged(DkMessagesManager manager) {
            Iterator<SubMessageHandler> iterator = this.mSubMessageHandlers.iterator();

            while (iterator.hasNext()) {
                SubMessageHandler handler = iterator.next();
                handler.notifyUnreadMessagesChanged(manager);
            }

        }

        /**
         * Answers the looper's callback once every handler has answered; success only if all
         * succeeded. For 3 handlers answering true, false, true, the callback gets false after the
         * third answer. No messages or no handlers answers true at once.
         */
        public void notifyNewMessagesArrived(final DkMessagesManager manager, ArrayList<DkMessage> messages, final DkMessageLooper.MessageHandlerCallback callback) {
            if (messages.size() != 0 && this.mSubMessageHandlers.size() != 0) {
                // [0]: handlers that have answered, [1]: handlers that succeeded
                final int[] batchCallbackResult = new int[]{0, 0};
                Iterator<SubMessageHandler> iterator = this.mSubMessageHandlers.iterator();

                while (iterator.hasNext()) {
                    SubMessageHandler handler = iterator.next();
                    handler.notifyNewMessagesArrived(manager, messages, new DkMessageLooper.MessageHandlerCallback() {
                        public void notifyNewMessagesProcessed(boolean succeeded) {
                            int[] results = batchCallbackResult;
                            ++results[0];
                            if (succeeded) {
                                ++batchCallbackResult[1];
                            }

                            if (batchCallbackResult[0] == CompositeSubMessageHandler.this.mSubMessageHandlers.size()) {
                                callback.notifyNewMessagesProcessed(batchCallbackResult[1] == CompositeSubMessageHandler.this.mSubMessageHandlers.size());
                            }

                        }
                    });
                }

            } else {
                callback.notifyNewMessagesProcessed(true);
            }
        }
    }

    public interface UnreadMessageCountListener {
        void onUnreadMessageCountChanged();
    }

    public interface MessagesDeleteListener {
        void onDeleteOk();

        void onDeleteFailed(String msg);
    }

    public interface MessagesQueryListener {
        void onQueryOk(DkMessage[] messages, boolean hasMore);

        void onQueryCanceled();

        void onQueryFailed(DkMessage[] messages, String msg);
    }

    public interface SubMessageHandler {
        void notifyUnreadMessagesChanged(DkMessagesManager manager);

        void notifyNewMessagesArrived(DkMessagesManager manager, ArrayList<DkMessage> messages, DkMessageLooper.MessageHandlerCallback callback);
    }
}
