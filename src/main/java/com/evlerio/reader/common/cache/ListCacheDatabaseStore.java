/*
 * Implements ListCache's storage interface by forwarding each call to a ListCachesDatabase, scoped
 * by this store's list cache name. Filters and comparators used with it must also translate
 * themselves into database filter and sort options. They therefore serve both in-memory checks and
 * database queries. Null filters or orders are passed on as null options rather than rejected.
 */
package com.evlerio.reader.common.cache;

import com.evlerio.core.utils.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class ListCacheDatabaseStore<TItem> implements ListCache.ListCacheStore<TItem, ListCacheDatabaseStore.DatabaseFilter<TItem>, ListCacheDatabaseStore.DatabaseItemComparator<TItem>> {
    /**
     * A filter that can also express its condition as a database filter option, so the same rule
     * applies in memory and in queries.
     */
    public interface DatabaseFilter<TItem> extends Filter<TItem> {
        ListCachesDatabase.FilterOption toFilterOption();
    }

    /**
     * A comparator that can also express its ordering as database sort options, which queries and
     * cache-out selection use.
     */
    public interface DatabaseItemComparator<TItem> extends Comparator<TItem> {
        ListCachesDatabase.SortOption[] toSortOptions();
    }

    public static class NaturalOrderComparator<TItem> extends ListCache.NaturalOrderComparator<TItem> implements DatabaseItemComparator<TItem> {
        public NaturalOrderComparator(boolean asc) {
            super(asc);
        }

        @Override
        public ListCachesDatabase.SortOption[] toSortOptions() {
            return new ListCachesDatabase.SortOption[] {new ListCachesDatabase.SortOption("rowid", mAscending)};
        }
    }

    private final String mListCacheName;
    private final DatabaseItemComparator<TItem> mItemStoreOrder;
    private final int mCacheLimit;
    private final ListCachesDatabase mListCachesDatabase;

    /**
     * Uses the database returned by DefaultListCachesDatabase.get().
     */
    public ListCacheDatabaseStore(String listCacheName, DatabaseItemComparator<TItem> itemStoreOrder, int cacheLimit) {
        this(listCacheName, itemStoreOrder, cacheLimit, DefaultListCachesDatabase.get());
    }

    public ListCacheDatabaseStore(String listCacheName, DatabaseItemComparator<TItem> itemStoreOrder, int cacheLimit, ListCachesDatabase database) {
        mListCacheName = listCacheName;
        mItemStoreOrder = itemStoreOrder;
        mCacheLimit = cacheLimit;
        mListCachesDatabase = database;
    }

    @Override
    public String getName() {
        return mListCacheName;
    }

    @Override
    public DatabaseItemComparator<TItem> getItemStoreOrder() {
        return mItemStoreOrder;
    }

    @Override
    public int getCacheLimit() {
        return mCacheLimit;
    }

    @Override
    public int queryVersion() {
        // Version and info are stored per list cache name, so stores with different names keep
        // separate values in one database.
        return mListCachesDatabase.queryVersion(mListCacheName);
    }

    @Override
    public void updateVersion(int version) {
        mListCachesDatabase.updateVersion(mListCacheName, version);
    }

    @Override
    public String queryInfo() {
        return mListCachesDatabase.queryInfo(mListCacheName);
    }

    @Override
    public void updateInfo(String info) {
        mListCachesDatabase.updateInfo(mListCacheName, info);
    }

    @Override
    public Collection<String> queryItemIds(DatabaseFilter<TItem> filter, DatabaseItemComparator<TItem> order, ListCache.LimitOption limit) {
        // A null filter or order reaches the database as null options through the helpers at the
        // end.
        return mListCachesDatabase.queryItemIds(mListCacheName, buildFilterOption(filter), buildSortOptions(order), limit);
    }

    @Override
    public Collection<ListCache.ListItemStoreEntry> queryItems(DatabaseFilter<TItem> filter, DatabaseItemComparator<TItem> order, ListCache.LimitOption limit) {
        return mListCachesDatabase.queryItems(mListCacheName, buildFilterOption(filter), buildSortOptions(order), limit);
    }

    @Override
    public Collection<ListCache.ListItemStoreEntry> queryCorePropertiesOfItems(DatabaseFilter<TItem> filter, DatabaseItemComparator<TItem> order, ListCache.LimitOption limit) {
        return mListCachesDatabase.queryCorePropertiesOfItems(mListCacheName, buildFilterOption(filter), buildSortOptions(order), limit);
    }

    @Override
    public Collection<String> queryCacheOutIds(int count) {
        // Cache-out candidates follow the store order when one exists; otherwise null sort options
        // are passed.
        ListCachesDatabase.SortOption[] sortOptions = null;
        if (mItemStoreOrder != null)
            sortOptions = mItemStoreOrder.toSortOptions();
        return mListCachesDatabase.queryCacheOutIds(mListCacheName, sortOptions, count);
    }

    @Override
    public ListCache.ListItemStoreEntry queryItem(String id) {
        return mListCachesDatabase.queryItem(mListCacheName, id);
    }

    @Override
    public Collection<String> queryExistedIds(Collection<String> ids) {
        return mListCachesDatabase.queryExistedIds(mListCacheName, ids);
    }

    @Override
    public void insertItems(ArrayList<ListCache.ListItemStoreEntry> items) {
        mListCachesDatabase.insertItems(mListCacheName, items);
    }

    @Override
    public void updateItems(ArrayList<ListCache.ListItemStoreEntry> items) {
        mListCachesDatabase.updateItems(mListCacheName, items);
    }

    @Override
    public void deleteItems(Collection<String> ids) {
        mListCachesDatabase.deleteItems(mListCacheName, ids);
    }

    @Override
    public void clearItems() {
        mListCachesDatabase.clearItems(mListCacheName);
    }

    @Override
    public void executeBatchChanges(ArrayList<ListCache.ListCacheStoreChange> changes) {
        mListCachesDatabase.executeBatchChanges(mListCacheName, changes);
    }

    /**
     * Null-safe conversion used by every query method.
     */
    private ListCachesDatabase.SortOption[] buildSortOptions(DatabaseItemComparator<TItem> order) {
        if (order == null)
            return null;

        return order.toSortOptions();
    }

    /**
     * Null-safe conversion used by every query method.
     */
    private ListCachesDatabase.FilterOption buildFilterOption(DatabaseFilter<TItem> filter) {
        if (filter == null)
            return null;

        return filter.toFilterOption();
    }
}
