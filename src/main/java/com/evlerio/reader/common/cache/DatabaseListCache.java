package com.evlerio.reader.common.cache;

/**
 * A list cache kept in the default list caches database.
 */
public class DatabaseListCache<TInfo, TItem, TItemJson> extends
        ListCache<TInfo, TItem, TItemJson, ListCacheDatabaseStore.DatabaseFilter<TItem>, ListCacheDatabaseStore.DatabaseItemComparator<TItem>> {
    public DatabaseListCache(String name, DataItemJsonHelper<TItemJson> jsonHelper,
                             ListCacheHelper<TInfo, TItem, TItemJson> cacheHelper, int capacity) {
        this(name, jsonHelper, cacheHelper, null, capacity);
    }

    public DatabaseListCache(String name, DataItemJsonHelper<TItemJson> jsonHelper,
                             ListCacheHelper<TInfo, TItem, TItemJson> cacheHelper,
                             ListCacheDatabaseStore.DatabaseItemComparator<TItem> comparator, int capacity) {
        super(name, jsonHelper, cacheHelper, comparator, new ListCacheDatabaseStoreFactory<TInfo, TItem, TItemJson>(
                cacheHelper, DefaultListCachesDatabase.get()), capacity);
    }
}
