/*
 * Adapts StoreService's theme-list query to the StoreListFetcher contract. Each queryBookList call
 * passes the fixed channel type and source id with the page and page size. It then forwards the
 * returned list, total and more flag, or the error reason, to the callback.
 */
package com.evlerio.home.domain.store;

public class StoreBookListfetcher implements StoreListFetcher<StoreBookBaseInfo> {
    private final int mChannelType;
    private final String mSourceId;
    private final StoreService mStoreService;

    public StoreBookListfetcher(int channelType, String sourceId) {
        // Each fetcher owns its own StoreService instance.
        this.mStoreService = new StoreService();
        this.mChannelType = channelType;
        this.mSourceId = sourceId;
    }

    @Override
    public void queryBookList(int curPage, int everyPage, final fetchResult<StoreBookBaseInfo> callback) {
        this.mStoreService.queryStoreThemeListInfosHandler(this.mChannelType, this.mSourceId, curPage, everyPage, new StoreService.FetchStoreThemeTotalInfosHandler() {
            @Override
            public void onFetchStoreThemeTotalInfos(StoreBookListData data) {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.onSuccess(data.mBookList, data.mTotal, data.mHasMore);
                }
            }

            @Override
            public void onFetchStoreThemeTotalInfosError(String reason) {
                if (callback != null) {
                    callback.onFail(reason);
                }
            }
        });
    }
}
