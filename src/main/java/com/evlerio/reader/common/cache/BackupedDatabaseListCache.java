/*
 * A ListCache whose items are stored in the single shared BackupedListCachesDatabase, through a
 * ListCacheDatabaseStoreFactory built from the cache helper. The shorter constructor passes a null
 * item comparator.
 */
package com.evlerio.reader.common.cache;

public class BackupedDatabaseListCache<TInfo, TItem, TItemJson> extends
        ListCache<TInfo, TItem, TItemJson, ListCacheDatabaseStore.DatabaseFilter<TItem>, ListCacheDatabaseStore.DatabaseItemComparator<TItem>> {
    public BackupedDatabaseListCache(String name, DataItemJsonHelper<TItemJson> jsonHelper,
            ListCacheHelper<TInfo, TItem, TItemJson> cacheHelper, int capacity) {
        this(name, jsonHelper, cacheHelper, null, capacity);
    }

    public BackupedDatabaseListCache(String name, DataItemJsonHelper<TItemJson> jsonHelper,
            ListCacheHelper<TInfo, TItem, TItemJson> cacheHelper, ListCacheDatabaseStore.DatabaseItemComparator<TItem> comparator,
            int capacity) {
        super(name, jsonHelper, cacheHelper, comparator, new ListCacheDatabaseStoreFactory<TInfo, TItem, TItemJson>(
                cacheHelper, BackupedListCachesDatabase.get()), capacity);
    }
}
