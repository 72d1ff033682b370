package com.evlerio.reader.common.cache;

/**
 * Makes the database stores of list caches: one store per list cache, in the given database,
 * with the property columns the cache's helper defines.
 */
public class ListCacheDatabaseStoreFactory<TInfo, TItem, TItemJson> implements
        ListCache.ListCacheStoreFactory<TItem, ListCacheDatabaseStore.DatabaseFilter<TItem>, ListCacheDatabaseStore.DatabaseItemComparator<TItem>> {
    private final ListCacheHelper<TInfo, TItem, TItemJson> mCacheHelper;
    private final ListCachesDatabase mDatabase;

    public ListCacheDatabaseStoreFactory(ListCacheHelper<TInfo, TItem, TItemJson> cacheHelper, ListCachesDatabase database) {
        mCacheHelper = cacheHelper;
        mDatabase = database;
    }

    @Override
    public ListCache.ListCacheStore<TItem, ListCacheDatabaseStore.DatabaseFilter<TItem>, ListCacheDatabaseStore.DatabaseItemComparator<TItem>> createStore(
            String name, ListCacheDatabaseStore.DatabaseItemComparator<TItem> itemStoreOrder, int cacheLimit) {
        mDatabase.createListCache(name, mCacheHelper.getPropertyDefinitions());
        return new ListCacheDatabaseStore<TItem>(name, itemStoreOrder, cacheLimit, mDatabase);
    }
}
