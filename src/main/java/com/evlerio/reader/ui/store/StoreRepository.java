/*
 * Supplies one store channel's feed to the UI as a paged LiveData list, along with side streams
 * for the layer item, discount notice, floating items, page config and load status. The Paging
 * library calls StoreDataSource off the main thread. Each load blocks in loadData until a
 * WebSession finishes, and the result is then turned into a Paging callback and a LoadStatus. The
 * first page comes from the channel head, from cache or server. Later pages come from the channel
 * tail or the recommend API, picked by the page key each Response carries in after. refresh
 * restarts from the head, and loadMore replays an append that came back empty.
 */
package com.evlerio.reader.ui.store;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedList;

import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.domain.store.DkStoreCacheManager;
import com.evlerio.reader.ui.DkNativeSessionConfig;
import com.evlerio.reader.ui.store.book.data.Comment;
import com.evlerio.reader.ui.store.book.data.DiscountNotifyItem;
import com.evlerio.reader.ui.store.book.data.Result;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.FloatItem;
import com.evlerio.reader.ui.store.data.LayerItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Channel;
import com.evlerio.reader.ui.store.data.cms.Persistent;
import com.evlerio.reader.ui.store.data.cms.RecommendResponse;
import com.evlerio.reader.ui.store.fiction.data.PageConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class StoreRepository {
    /**
     * STATUS_OK matches the server's success code checked in loadChannelHead; STATUS_ERROR is also
     * written into Response.after after a failed recommend build, where its value -1 equals
     * PAGE_KEY_NONE and so ends paging.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = -1;
    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    @interface PageKey {
        /**
         * These values are the Integer page keys of the paged list: HEAD loads the first page,
         * TAIL the channel tail, RECOMEND the endless recommend feed, and NONE ends the list; with
         * source retention the annotation only marks int parameters such as loadData's key.
         */
        int PAGE_KEY_NONE = -1;
        int PAGE_KEY_HEAD = 0;
        int PAGE_KEY_TAIL = 1;
        int PAGE_KEY_RECOMEND = 2;
    }

    /**
     * Persistent ads are requested two at a time, and only while the factory's infinite list holds
     * at most PERSIST_AD_REFETCH_SIZE (4) items.
     */
    private static final int PERSIST_AD_PAGE_SIZE = 2;
    private static final int PERSIST_AD_REFETCH_SIZE = 4;

    protected final UIDataFactory mUIDataFactory;
    private final int mChannelId;
    /**
     * Start index for the next recommend request; it grows by the load size only after a recommend
     * page builds successfully, and refresh resets it to 0.
     */
    private int requestOffset = 0;
    /**
     * Start index for the next persistent-ad request; it wraps back to 0 once the server reports
     * no more ads.
     */
    private int persistAdOffset = 0;
    /**
     * Set by refresh so the next head load skips the cache; loadChannelHead clears it as soon as
     * it is used, so only one load per refresh goes to the network.
     */
    private boolean mFetchFromServer = false;
    /**
     * Stays true until a head load goes to the server or the first cache refresh has run on the
     * main thread; it tells refreshStoreCache whether the first page shown came from cache.
     */
    private boolean mFirstLoadedFromCache = true;

    private final MutableLiveData<LoadStatus> mLoadState = new MutableLiveData<>();
    private final MutableLiveData<LayerItem> mLayerItem = new MutableLiveData<>();
    private final MutableLiveData<DiscountNotifyItem> mDiscountNotifyItem = new MutableLiveData<>();
    private final MutableLiveData<List<FloatItem>> mFloatItemList = new MutableLiveData<>();
    private final MutableLiveData<PageConfig> mPageConfig = new MutableLiveData<>();

    private final LiveData<PagedList<FeedItem>> mFeedItemList;
    /**
     * Holds the factory so refresh and loadMore can reach the newest data source it created.
     */
    StoreDataSourceFactory mStoreDataSourceFactory;
    /**
     * Shared by onRecommendLoaded and the persistent-ad session so recommend items are not built
     * while ads are being added to the factory.
     */
    private Object mLock = new Object();

    public StoreRepository(int channelId, int userType, UIDataFactory uiDataFactory) {
        mChannelId = channelId;
        // The user type is stored in the factory first, and every later service and recommend
        // request reads it from there.
        uiDataFactory.setUserType(userType);
        mUIDataFactory = uiDataFactory;

        // Recommend pages ask for 8 items each, so requestOffset goes 0, 8, 16; loadAfter is
        // triggered when the user is within 10 items of the end. The head load ignores the
        // requested size.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(8)
                .setPrefetchDistance(10)
                .build();
        mStoreDataSourceFactory = new StoreDataSourceFactory();
        mFeedItemList = new LivePagedListBuilder<>(mStoreDataSourceFactory, config).build();
    }

    public LiveData<PageConfig> getPageConfig() {
        return mPageConfig;
    }

    public LiveData<LoadStatus> getLoadState() {
        return mLoadState;
    }


    public LiveData<LayerItem> getLayerItem(){
        return mLayerItem;
    }

    public LiveData<DiscountNotifyItem> getDiscountNotifyItem(){
        return mDiscountNotifyItem;
    }
    public LiveData<List<FloatItem>> getFloatItemList(){
        return mFloatItemList;
    }

    public LiveData<PagedList<FeedItem>> getFeedList() {
        return mFeedItemList;
    }

    /**
     * Invalidating makes Paging ask the factory for a new StoreDataSource and run loadInitial
     * again. Resetting requestOffset restarts recommends at 0, and passing true forces the head
     * from the network.
     */
    public void refresh(boolean fetchFromServer) {
        if (mStoreDataSourceFactory.mStoreDataSource != null)
            mStoreDataSourceFactory.mStoreDataSource.invalidate();
        if (mUIDataFactory != null)
            mUIDataFactory.invalidate();
        mFetchFromServer = fetchFromServer;
        requestOffset = 0;
    }

    /**
     * retry blocks on network access, so it is queued on a pooled thread rather than run on the
     * caller's thread; with no data source yet nothing happens.
     */
    public void loadMore() {
        if (mStoreDataSourceFactory.mStoreDataSource != null) {
            PooledThread.runInQueue(new Runnable() {
                @Override
                public void run() {
                    mStoreDataSourceFactory.mStoreDataSource.retry();
                }
            });
        }
    }

    /**
     * Hook for subclasses to supply a specialised service; head, tail, recommend and persistent-ad
     * loads go through it, while doExtraRequest's session builds a plain StoreService.
     */
    protected StoreService getStoreService(WebSession session, BaseAccount account, int channelId, int userType) {
        return new StoreService(session, account, channelId, userType);
    }

    /**
     * Empty hook for subclasses; it runs inside doExtraRequest's session with a copy of the items
     * the factory marked as lacking data.
     */
    protected void loadLackData(StoreService service, List<FeedItem> lackList) {

    }

    /**
     * Empty hook for subclasses, called only when the factory's sync request list is non-empty,
     * with this page's service and Response so items can be added before the page is returned.
     */
    protected void syncLoadData(StoreService service, Response response) {

    }

    /**
     * Blocks the calling thread until the session reports. The Coming receives the Response in
     * both the success and failure callbacks, so get() returns either way; on failure errorCode is
     * STATUS_ERROR.
     */
    private Response loadData(@PageKey final int key, final int loadSize) {
        final Coming<Response> response = new Coming<>();
        new WebSession(DkNativeSessionConfig.VALUE) {

            private final Response mResponse = new Response();

            @Override
            protected void onSessionTry() throws Exception {
                BaseAccount account = BaseAccountManager.get().getAccount();
                StoreService service = getStoreService(this, account, mChannelId, mUIDataFactory.getUserType());
                if (key == PageKey.PAGE_KEY_HEAD) {
                    // The head passes 1 (PAGE_KEY_TAIL) as the default next key, so a non-infinite
                    // head is followed by the tail; the tail passes -1 (PAGE_KEY_NONE), which ends
                    // the list.
                    onChannelLoaded(loadChannelHead(service), mResponse, service, 1, true);
                } else if (key == PageKey.PAGE_KEY_TAIL) {
                    onChannelLoaded(service.loadChannelTail(), mResponse, service, -1, false);
                } else if (key == PageKey.PAGE_KEY_RECOMEND) {
                    // The recommend request uses the current requestOffset and the size Paging
                    // asked for.
                    onRecommendLoaded(service.loadRecommend(mUIDataFactory.getRecommendApi(), requestOffset, loadSize), mResponse, service, loadSize);
                }
            }

            @Override
            protected void onSessionSucceeded() {
                response.receive(mResponse);
            }

            @Override
            protected void onSessionFailed() {
                mResponse.errorCode = STATUS_ERROR;
                response.receive(mResponse);
            }

            // Uses the cached Channel unless refresh asked for the server or there is no cache. A
            // successful server fetch is parsed, saved and counted as fresh; a failed fetch keeps
            // whatever the cache returned, possibly null.
            private Channel loadChannelHead(StoreService service) throws Exception {
                Channel channel = DkStoreCacheManager.get().getStoreCache(mChannelId);
                boolean isExpired = DkStoreCacheManager.get().storeCacheExpired(mChannelId);
                if (mFetchFromServer || channel == null) {
                    mFetchFromServer = false;
                    mFirstLoadedFromCache = false;
                    WebQueryResult<String> result = service.loadChannelHeadRaw(service.getHeadUrl());
                    if (result != null && result.mStatusCode == STATUS_OK) {
                        channel = DkStoreCacheManager.get().parseStoreCache(result.mValue);
                        DkStoreCacheManager.get().saveStoreCache(mChannelId, result.mValue, false, false);
                        isExpired = false;
                    }
                }
                final boolean finalCacheExpired = isExpired; // 不能直接修改这个isExpired，要不然就捕获不到了
                // On the main thread, first && expired tells refreshStoreCache that the first page
                // came from an expired cache. The flag then drops, so an expired cache on first
                // load yields (true, true) once and (false, false) afterwards; a first load from
                // the server already yields (false, false).
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        DkStoreCacheManager.get().refreshStoreCache(mChannelId, mUIDataFactory.getUserType(), mFirstLoadedFromCache && finalCacheExpired, mFirstLoadedFromCache);
                        mFirstLoadedFromCache = false;
                    }
                });
                return channel;
            }
        }.open();
        return response.get();
    }

    /**
     * A null channel gives STATUS_ERROR and a server failure gives its result code, leaving the
     * list empty. A head always rebuilds items and republishes layer, float and page config, even
     * as null; a tail does so only when it has data and only with non-empty values.
     */
    private void onChannelLoaded(Channel channel, Response response, StoreService service, int defaultAfter, boolean head) {
        if (channel == null) {
            response.errorCode = STATUS_ERROR;
            return;
        }
        if (!channel.isSuccess()) {
            response.errorCode = channel.result;
            return;
        }
        if (head || channel.hasData()) {
            response.feedItemList = mUIDataFactory.createFeedItemListFromChannel(channel, head);
            if (head || mUIDataFactory.layerItem != null) {
                mLayerItem.postValue(mUIDataFactory.layerItem);
            }
            if (head || (mUIDataFactory.floatItemList != null && mUIDataFactory.floatItemList.size() > 0)) {
                mFloatItemList.postValue(mUIDataFactory.floatItemList);
            }
            if (head) {
                mPageConfig.postValue(mUIDataFactory.pageConfig);
            }
            // Runs after the items are built, so the factory's request lists for this page are
            // already filled.
            doExtraRequest(service, response);
            boolean isInfinite = mUIDataFactory.hasInfinite();
            // An infinite channel switches to the recommend feed; otherwise the head leads to the
            // tail and the tail to PAGE_KEY_NONE, so the next loadAfter reports NO_MORE.
            response.after = isInfinite ? PageKey.PAGE_KEY_RECOMEND : defaultAfter;
            if (isInfinite && mUIDataFactory.supportPersistAd()) {
                tryLoadPersistAd();
            }
        }
    }

    /**
     * Tops up persistent ads only while the factory's infinite list has 4 or fewer items. The
     * offset steps 0, 2, 4 and returns to 0 when more is false.
     */
    private void tryLoadPersistAd() {
        if (mUIDataFactory.getInfiniteListSize() > PERSIST_AD_REFETCH_SIZE) {
            return;
        }
        new WebSession(DkNativeSessionConfig.VALUE) {

            @Override
            protected void onSessionTry() throws Exception {
                // Holding mLock while reading the offset, adding ads and advancing keeps this
                // apart from onRecommendLoaded; any exception is only logged, and one thrown
                // before the offset update leaves it unchanged.
                synchronized (mLock) {
                    try {
                        BaseAccount account = BaseAccountManager.get().getAccount();
                        StoreService service = getStoreService(this, account, mChannelId, mUIDataFactory.getUserType());
                        Persistent persistent = service.loadRecommendAds(persistAdOffset, PERSIST_AD_PAGE_SIZE);
                        mUIDataFactory.addPersistAds(persistent);
                        persistAdOffset = persistent.more ? persistAdOffset + PERSIST_AD_PAGE_SIZE : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionSucceeded() {
            }
        }.open();
    }

    /**
     * A null or failed response sets errorCode and leaves the list empty; the list is only filled
     * inside mLock, so it never overlaps with persistent ads being added.
     */
    private void onRecommendLoaded(RecommendResponse rsp, Response response, StoreService service, int loadSize) {
        if (rsp == null) {
            response.errorCode = STATUS_ERROR;
            return;
        }

        if (!rsp.isSuccess()) {
            response.errorCode = rsp.result;
            return;
        }
        synchronized (mLock) {
            List<FeedItem> feedItemList = mUIDataFactory.createFeedItemListFromRecommend(rsp);
            if (feedItemList == null) {
                // When the factory returns null, after becomes -1 (equal to PAGE_KEY_NONE) with an
                // empty list and errorCode still STATUS_OK, so loadAfter reports NO_MORE.
                response.after = STATUS_ERROR;
            } else {
                response.feedItemList = feedItemList;
                response.after = PageKey.PAGE_KEY_RECOMEND;
                requestOffset += loadSize;
                if (mUIDataFactory.supportPersistAd()) {
                    tryLoadPersistAd();
                }
            }
        }
    }

    private void doExtraRequest(StoreService service, Response response) {
        // The request and lack lists are copied and then cleared, so the session works on this
        // page's snapshot while the factory's lists start empty for the next page; notifyItem is
        // captured the same way.
        List<Advertisement> requestList = new ArrayList<>(mUIDataFactory.mNeedRequestList);
        mUIDataFactory.mNeedRequestList.clear();
        List<FeedItem> lackList = new ArrayList<>(mUIDataFactory.mLackDataItemList);
        mUIDataFactory.mLackDataItemList.clear();
        DiscountNotifyItem notifyItem = mUIDataFactory.notifyItem;

        new WebSession(DkNativeSessionConfig.VALUE) {
            @Override
            protected void onSessionTry() throws Exception {
                BaseAccount account = BaseAccountManager.get().getAccount();
                StoreService service = new StoreService(this, account, mChannelId, mUIDataFactory.getUserType());
                // Each ad load has its own try, so one failure does not skip the rest; discount
                // and lack loads are guarded separately for the same reason.
                try {
                    for (Advertisement ad : requestList) {
                        try {
                            loadAdData(ad, service);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    // 容错
                }
                try {
                    if (notifyItem != null && notifyItem.ad != null) {
                        loadDiscountData(service, notifyItem);
                    }
                } catch (Throwable e) {
                    // 容错
                }
                try {
                    loadLackData(service, lackList);
                } catch (Throwable e) {
                    // 容错
                }
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionSucceeded() {
            }
        }.open();
        // This runs on the calling thread with loadData's service and this page's Response, not
        // inside the new session.
        if (mUIDataFactory.mSyncRequestList.size() != 0) {
            syncLoadData(service, response);
        }
    }

    /**
     * A failed discount request is only logged; the item gets its book list and is published only
     * on a successful result.
     */
    private void loadDiscountData(StoreService service, DiscountNotifyItem item) {
        Result<Book> result = null;
        try {
            result = service.loadBookDiscount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.isSuccess()) {
            item.list = result.data;
            mDiscountNotifyItem.postValue(item);
        }
    }

    /**
     * Only the "comment" extend type is handled: the single best comment is wrapped in a
     * one-element list and stored in the ad's data.
     */
    private static void loadAdData(Advertisement ad, StoreService service) throws Exception {
        if ("comment".equals(ad.getExtendType())) {
            Result<Comment> result = service.loadHighComment();
            if (result != null && result.isSuccess()) {
                List<Comment> commentList = new ArrayList<>();
                commentList.add(result.item);
                ad.dataInfo.datas = commentList;
            }
        }
    }

    /**
     * Keeps a reference to the newest source; each invalidation replaces it through create().
     */
    private class StoreDataSourceFactory extends DataSource.Factory {
        StoreDataSource mStoreDataSource;

        @NonNull
        @Override
        public DataSource create() {
            mStoreDataSource = new StoreDataSource();
            return mStoreDataSource;
        }
    }

    /**
     * Keys are PageKey values; pages are only appended, since loadBefore does nothing.
     */
    private class StoreDataSource extends PageKeyedDataSource<Integer, FeedItem> {

        /**
         * Params and callback of the last empty loadAfter, kept so retry can replay that same
         * append.
         */
        PageKeyedDataSource.LoadParams<Integer> mPreParams;
        PageKeyedDataSource.LoadCallback<Integer, FeedItem> mPreCallback;

        /**
         * With no saved append to replay, retry only posts ERROR.
         */
        public void retry() {
            if (mPreCallback != null && mPreParams != null) {
                loadAfter(mPreParams, mPreCallback);
            } else {
                mLoadState.postValue(LoadStatus.ERROR);
            }
        }

        @Override
        public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, FeedItem> callback) {
            mLoadState.postValue(LoadStatus.LOADING_REFRESH);
            Response response = loadData(PageKey.PAGE_KEY_HEAD, params.requestedLoadSize);
            // A null previous key means Paging never calls loadBefore; an empty head, even a
            // successful one, is reported as ERROR.
            callback.onResult(response.feedItemList, null, response.after);
            if (response.feedItemList.size() > 0) {
                mLoadState.postValue(LoadStatus.LOADED);
            } else {
                mLoadState.postValue(LoadStatus.ERROR);
            }
        }

        @Override
        public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, FeedItem> callback) {

        }

        @Override
        public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, FeedItem> callback) {
            mLoadState.postValue(LoadStatus.LOADING_MORE);
            // A non-empty page is passed to Paging and clears any saved retry. On an empty page
            // the callback is left uncalled and saved, which keeps this append pending until retry
            // replays it; the status shows NO_MORE for a clean empty result and ERROR for a
            // failure.
            if (params.key != PageKey.PAGE_KEY_NONE) {
                Response response = loadData(params.key, params.requestedLoadSize);
                if (response.feedItemList.size() > 0) {
                    mLoadState.postValue(LoadStatus.LOADED);
                    callback.onResult(response.feedItemList, response.after);
                    mPreCallback = null;
                    mPreParams = null;
                } else {
                    mLoadState.postValue(response.errorCode == STATUS_OK ? LoadStatus.NO_MORE : LoadStatus.ERROR);
                    mPreCallback = callback;
                    mPreParams = params;
                }
            } else {
                // An empty Response has an empty list and after -1, which ends the list.
                Response response = new Response();
                mLoadState.postValue(LoadStatus.NO_MORE);
                callback.onResult(response.feedItemList, response.after);
            }
        }
    }

    /**
     * Defaults are an empty list, after -1 (PAGE_KEY_NONE) and STATUS_OK, so a Response left
     * unfilled ends paging without an error.
     */
    protected class Response {
        List<FeedItem> feedItemList = new ArrayList<>();
        int after = -1;
        int errorCode = STATUS_OK;
    }

}
