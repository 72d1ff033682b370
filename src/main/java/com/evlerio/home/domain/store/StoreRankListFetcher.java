/*
 * Adapts StoreService's rank query to StoreListFetcher for one fixed channel. Every call asks for
 * 100 items whatever everyPage says, and always reports a total of 0.
 */
package com.evlerio.home.domain.store;

public class StoreRankListFetcher implements StoreListFetcher<StoreBookBaseInfo> {
    final RankChannel mRankType;
    final StoreService mService;

    public StoreRankListFetcher(RankChannel rankType){
        mService = new StoreService();
        mRankType = rankType;
    }

    @Override
    public void queryBookList(int curPage, int everyPage, final fetchResult<StoreBookBaseInfo> result){
        this.mService.queryRankListInfo(this.mRankType, curPage, 100, new StoreService.FetchRankInfoHandler(){

            @Override
            public void onFetchRankListInfos(StoreRankData data) {
                // An empty list counts as a failure, with an empty reason.
                if(data.mBookList.size() <= 0 && result != null) {
                    result.onFail("");
                    return;
                }

                if(result != null) {
                    result.onSuccess(data.mBookList, 0, data.mHasMore);
                }
            }

            @Override
            public void onFetchRankListError(String reason) {
                if(result != null) {
                    // The service's reason is not passed on; callers always get "".
                    result.onFail("");
                }
            }
        });
    }
}
