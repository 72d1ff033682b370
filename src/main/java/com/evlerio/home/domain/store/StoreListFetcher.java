/*
 * A paged-list contract: queryBookList reports through fetchResult, either as items with a total
 * and more flag or as a failure reason. FetcherFactory creates fetchers.
 */
package com.evlerio.home.domain.store;

import java.util.List;

public interface StoreListFetcher<T> {
    void queryBookList(int curPage, int everyPage, fetchResult<T> callback);

    public interface fetchResult<T> {
        void onSuccess(List<T> data, int total, boolean hasMore);
        void onFail(String reason);
    }

    public interface FetcherFactory{
        StoreListFetcher createFetcher();
    }
};
