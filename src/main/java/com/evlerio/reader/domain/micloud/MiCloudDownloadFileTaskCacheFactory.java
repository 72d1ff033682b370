/*
 * Provides one shared factory that hands out a download-task store per account id and namespace,
 * creating each store on first request and returning that same instance afterwards. Each store
 * waits until its first query or change to build its database-backed list cache, then forwards
 * every operation to it under the store's own lock. Items are keyed by their local file path,
 * ordered by start time, and stored as the JSON object the task item exposes. An info record saved
 * with the list remembers which account and namespace the list belongs to.
 */
package com.evlerio.reader.domain.micloud;

import android.content.ContentValues;
import android.text.TextUtils;

import com.evlerio.reader.common.async.work.IAsyncWorkPersistent;
import com.evlerio.reader.common.cache.BackupedDatabaseListCache;
import com.evlerio.reader.common.cache.DataItemJSONObjectHelper;
import com.evlerio.reader.common.cache.ListCache;
import com.evlerio.reader.common.cache.ListCacheDatabaseStore;
import com.evlerio.reader.common.cache.ListCachesDatabase;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; the private constructor leaves get() as the only way to reach the instance.
 */
public class MiCloudDownloadFileTaskCacheFactory implements IMiCloudFileSystemTaskPersistentFactory<DownloadFileTaskItem> {
    private static final MiCloudDownloadFileTaskCacheFactory sInstance = new MiCloudDownloadFileTaskCacheFactory();

    public static MiCloudDownloadFileTaskCacheFactory get() {
        return sInstance;
    }

    /**
     * Outer key is the account id and inner key the namespace; getPersistent fills both levels
     * lazily and nothing in this class ever removes an entry.
     */
    private final HashMap<String, HashMap<String, UserNamespaceTaskCache>> mUserNamespaceTaskCaches = new HashMap<String, HashMap<String, UserNamespaceTaskCache>>();

    private MiCloudDownloadFileTaskCacheFactory() {
    }

    @Override
    public synchronized IAsyncWorkPersistent<DownloadFileTaskItem> getPersistent(String miAccountId, String namespace) {
        HashMap<String, UserNamespaceTaskCache> caches = mUserNamespaceTaskCaches.get(miAccountId);
        if (caches == null) {
            caches = new HashMap<String, UserNamespaceTaskCache>();
            mUserNamespaceTaskCaches.put(miAccountId, caches);
        }

        UserNamespaceTaskCache cache = caches.get(namespace);
        if (cache == null) {
            cache = new UserNamespaceTaskCache(miAccountId, namespace);
            caches.put(namespace, cache);
        }

        return cache;
    }

    private static class UserNamespaceTaskCache implements IAsyncWorkPersistent<DownloadFileTaskItem> {
        private final String mAccountUuid;
        private final String mNamespace;

        /**
         * Null until the first operation; every public method calls initializeListCache first,
         * under the same lock, so the cache is built exactly once per store.
         */
        private BackupedDatabaseListCache<UserNamespaceTaskCacheInfo, DownloadFileTaskItem, JSONObject> mListCache;

        public UserNamespaceTaskCache(String miAccountUuid, String namespace) {
            mAccountUuid = miAccountUuid;
            mNamespace = namespace;
        }

        @Override
        synchronized public Collection<DownloadFileTaskItem> queryItems() {
            initializeListCache();
            return mListCache.queryItems();
        }

        @Override
        public synchronized void addItem(DownloadFileTaskItem item) {
            initializeListCache();
            mListCache.insertItem(item);
        }

        @Override
        public synchronized void updateItem(DownloadFileTaskItem item) {
            initializeListCache();
            mListCache.updateItem(item);
        }

        @Override
        public synchronized void removeItem(DownloadFileTaskItem item) {
            initializeListCache();
            mListCache.deleteItem(item);
        }

        @Override
        public synchronized void clearItems() {
            initializeListCache();
            mListCache.clearItems();
        }

        private void initializeListCache() {
            if (mListCache == null) {
                // The storage key joins account and namespace, e.g. account "a1" and namespace
                // "books" give "MiCloudDownloadFileTaskCacheKey_a1_books", so each pair gets its
                // own list.
                mListCache = new BackupedDatabaseListCache<UserNamespaceTaskCacheInfo, DownloadFileTaskItem, JSONObject>(
                        "MiCloudDownloadFileTaskCacheKey_" + mAccountUuid + "_" + mNamespace,
                        DataItemJSONObjectHelper.Default,
                        new UserNamespaceTaskCacheHelper(),
                        new TaskStartTimeComparator(),
                        0
                );

                // For a list that has never been written, deserializeInfoFromJson turns the
                // missing account into an empty string, so the pair is saved once here; a list
                // that already has info keeps it.
                UserNamespaceTaskCacheInfo info = mListCache.queryInfo();
                if (TextUtils.isEmpty(info.mAccountUuid)) {
                    info.mAccountUuid = mAccountUuid;
                    info.mNamespace = mNamespace;

                    mListCache.updateInfo(info);
                }
            }
        }

        private static class TaskStartTimeComparator implements ListCacheDatabaseStore.DatabaseItemComparator<DownloadFileTaskItem> {
            @Override
            public int compare(DownloadFileTaskItem lhs, DownloadFileTaskItem rhs) {
                // Boxing to Long and using compareTo avoids the overflow that subtracting two
                // millisecond values could produce; earlier start times sort first.
                return Long.valueOf(lhs.getStartTimeInMilliseconds()).compareTo(rhs.getStartTimeInMilliseconds());
            }

            @Override
            public ListCachesDatabase.SortOption[] toSortOptions() {
                // Names the same column that the helper declares and fills, so ordering by start
                // time is also available on the database side, matching compare.
                return new ListCachesDatabase.SortOption[]{
                        new ListCachesDatabase.SortOption("work_item_start_time", true)
                };
            }
        }

        private static class UserNamespaceTaskCacheHelper extends ListCache.ListCacheHelperBase<
                UserNamespaceTaskCacheInfo,
                DownloadFileTaskItem,
                JSONObject> {

            /**
             * The only extra column; getPropertyValues must put a value under this exact name for
             * every item.
             */
            public static ListCache.PropertyDefinition[] mPropertyColumnDefinitions = new ListCache.PropertyDefinition[]{
                    new ListCache.PropertyDefinition("work_item_start_time", "LONG")
            };

            @Override
            public JSONObject serializeInfoToJson(UserNamespaceTaskCacheInfo info) {
                JSONObject obj = new JSONObject();
                try {
                    // A null account is stored as an empty string, the same default that
                    // deserializeInfoFromJson uses when reading it back.
                    obj.put("account_uuid", info.mAccountUuid == null ? "" : info.mAccountUuid);
                    obj.put("namespace", info.mNamespace);
                } catch (JSONException e) {
                    //ignore
                }
                return obj;
            }

            @Override
            public UserNamespaceTaskCacheInfo deserializeInfoFromJson(JSONObject obj) {
                UserNamespaceTaskCacheInfo info = new UserNamespaceTaskCacheInfo();

                info.mAccountUuid = obj.optString("account_uuid", "");
                info.mNamespace = obj.optString("namespace");

                return info;
            }

            @Override
            public String getUniqueId(DownloadFileTaskItem item) {
                // The local path is the identity, so two tasks that download to the same local
                // path share one id.
                return item.getLocalFilePath();
            }

            @Override
            public JSONObject serializeItemToJson(DownloadFileTaskItem item, JSONObject failedContainer) {
                return item.getDataObject();
            }

            @Override
            public DownloadFileTaskItem deserializeItemFromJson(String uniqueId, JSONObject obj) {
                DownloadFileTaskItem item = null;

                try {
                    // If the stored JSON can't be parsed into a task, null is returned instead of
                    // throwing.
                    item = new DownloadFileTaskItem(obj);
                } catch (JSONException e) {
                    // ignored
                }

                return item;
            }

            @Override
            public ListCache.PropertyDefinition[] getPropertyDefinitions() {
                return mPropertyColumnDefinitions;
            }

            @Override
            public ContentValues getPropertyValues(DownloadFileTaskItem item) {
                ContentValues values = new ContentValues();

                values.put("work_item_start_time", item.getStartTimeInMilliseconds());

                return values;
            }

        }

        /**
         * Records the account and namespace a stored list belongs to; both stay null until read
         * from storage or filled by initializeListCache.
         */
        private static class UserNamespaceTaskCacheInfo implements Serializable {
            public String mAccountUuid = null;
            public String mNamespace = null;
        }
    }

}
