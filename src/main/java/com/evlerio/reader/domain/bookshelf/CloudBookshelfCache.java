/*
 * Keeps a per-account list of cloud bookshelf items plus one info record that tracks a latest
 * modified time and a version number for each book source. CloudBookshelfCache hands
 * CloudBookshelfCacheHelper to its base list cache. The helper turns the info record and the items
 * into JSONObject and back, and derives each item's id. CloudBookshelfInfo is the info record and
 * builds its own JSON form. The store name carries the account UUID, and queryInfo fills a missing
 * account UUID into the stored info before returning it.
 */
package com.evlerio.reader.domain.bookshelf;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.evlerio.reader.common.cache.BackupedDatabaseListCache;
import com.evlerio.reader.common.cache.DataItemJSONObjectHelper;
import com.evlerio.reader.common.cache.ListCache;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint hint that suggests SparseArray for the Integer-keyed HashMap fields of
 * CloudBookshelfInfo.
 */
@SuppressLint("UseSparseArrays")
public class CloudBookshelfCache extends
        BackupedDatabaseListCache<CloudBookshelfCache.CloudBookshelfInfo, CloudBookshelfItem, JSONObject> {

    /**
     * Account this cache belongs to; its UUID names the store and fills in the info record when
     * that record has none.
     */
    private final LoginAccountInfo mLoginAccountInfo;

    /**
     * Schema version given to the base cache at construction and again by upgradeVersion(); both
     * read this one constant, so they stay equal.
     */
    private static final int CURRENT_VERSION = 0;

    public CloudBookshelfCache(LoginAccountInfo loginAccountInfo) {
        // For an account whose UUID is abc, the store is named CloudBookshelfCachePrefix_abc,
        // which keeps different accounts' data apart.
        super("CloudBookshelfCachePrefix_" + loginAccountInfo.mAccountUuid,
                DataItemJSONObjectHelper.Default, new CloudBookshelfCacheHelper(), CURRENT_VERSION);
        mLoginAccountInfo = loginAccountInfo;
    }

    public void upgradeVersion() {
        // Passes the current version, 0, to the base class.
        upgradeVersion(CURRENT_VERSION);
    }

    @Override
    public CloudBookshelfInfo queryInfo() {
        // The dereference below needs the base class to return an info object. When the stored
        // UUID is empty, as after reading a null or empty JSON record, the account UUID is written
        // in and saved back, so later reads already find it.
        CloudBookshelfInfo info = super.queryInfo();
        if (TextUtils.isEmpty(info.mAccountUuid)) {
            info.mAccountUuid = mLoginAccountInfo.mAccountUuid;
            super.updateInfo(info);
        }

        return info;
    }

    public static class CloudBookshelfCacheHelper
            extends
            ListCache.ListCacheHelperBase<CloudBookshelfInfo, CloudBookshelfItem, JSONObject> {

        @Override
        public JSONObject serializeInfoToJson(CloudBookshelfInfo info) {
            // A null info becomes an empty JSON object, which deserializeInfoFromJson turns back
            // into an info with an empty UUID and empty maps.
            return (info == null) ? new JSONObject() : info.toJSONObject();
        }

        @Override
        public CloudBookshelfInfo deserializeInfoFromJson(JSONObject jInfo) {
            return new CloudBookshelfInfo(jInfo);
        }

        @Override
        public String getUniqueId(CloudBookshelfItem item) {
            // The id is built from both the source type and the cloud book id of the item.
            return BookIdHelper.getUniqueBookIdAtCloudForCache(item.mBookSourceType,
                    item.mBookIdAtCloud);
        }

        @Override
        public JSONObject serializeItemToJson(CloudBookshelfItem item, JSONObject jItem) {
            // The passed jItem is not used; a null item gives null, and any other item is written
            // fresh from its own toJSONObject.
            if (item == null) {
                return null;
            }

            return item.toJSONObject();
        }

        @Override
        public CloudBookshelfItem deserializeItemFromJson(String id, JSONObject jItem) {
            // Null JSON or an object with no keys yields no item, rather than an item with default
            // fields.
            if (jItem == null || jItem.length() == 0) {
                return null;
            }

            return new CloudBookshelfItem(jItem);
        }

    }

    /**
     * Info record holding a latest modified time and a version for each book source key; both maps
     * start empty, and a missing key reads as 0.
     */
    public static class CloudBookshelfInfo {

        public String mAccountUuid;

        /**
         * Maps a book source to its latest modified time.
         */
        private HashMap<Integer, Long> mLastestModifiedTimes;

        private HashMap<Integer, Long> mVersions;

        public CloudBookshelfInfo() {
            mAccountUuid = "";
            mLastestModifiedTimes = new HashMap<Integer, Long>();
            mVersions = new HashMap<Integer, Long>();
        }

        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }
            if (!(that instanceof CloudBookshelfInfo)) {
                return false;
            }
            if (that == this) {
                return true;
            }

            CloudBookshelfInfo other = (CloudBookshelfInfo) that;
            if (!TextUtils.equals(mAccountUuid, other.mAccountUuid)) {
                return false;
            }
            // Sizes are compared first, so each key loop only needs to check one direction: equal
            // sizes plus every key of this map present in the other with an equal value means the
            // two maps match.
            if (mVersions.size() != other.mVersions.size()) {
                return false;
            }
            for (Integer integer : mVersions.keySet()) {
                if (!other.mVersions.containsKey(integer)) {
                    return false;
                }
                if (!mVersions.get(integer).equals(other.mVersions.get(integer))) {
                    return false;
                }
            }
            if (mLastestModifiedTimes.size() != other.mLastestModifiedTimes.size()) {
                return false;
            }
            for (Integer integer : mLastestModifiedTimes.keySet()) {
                if (!other.mLastestModifiedTimes.containsKey(integer)) {
                    return false;
                }
                if (!mLastestModifiedTimes.get(integer).equals(other.mLastestModifiedTimes.get(integer))) {
                    return false;
                }
            }
            return true;
        }

        public boolean isEmpty() {
            return mLastestModifiedTimes.isEmpty() && mVersions.isEmpty();
        }

        /**
         * Returns 0 for a source never recorded, so callers cannot tell a missing entry from a
         * stored 0.
         */
        public long getLatestModifiedTime(int bookSource) {
            if (mLastestModifiedTimes.containsKey(bookSource)) {
                return mLastestModifiedTimes.get(bookSource);
            }
            return 0;
        }

        /**
         * put replaces any earlier value for the same source.
         */
        public void updateLatestModifiedTime(int bookSource, long modifiedTime) {
            mLastestModifiedTimes.put(bookSource, modifiedTime);
        }

        public long getVersion(int bookSource) {
            if (mVersions.containsKey(bookSource)) {
                return mVersions.get(bookSource);
            }
            return 0;
        }

        public void updateVersion(int bookSource, long version) {
            mVersions.put(bookSource, version);
        }

        /**
         * Rebuilds the maps from the arrays that toJSONObject writes. A null object gives empty
         * fields, and a missing account_uuid reads as an empty string through optString.
         */
        public CloudBookshelfInfo(JSONObject jObject) {
            if (jObject == null) {
                mAccountUuid = "";
                mLastestModifiedTimes = new HashMap<Integer, Long>();
                mVersions = new HashMap<Integer, Long>();
            } else {
                mAccountUuid = jObject.optString("account_uuid");

                mLastestModifiedTimes = new HashMap<Integer, Long>();
                JSONArray jLastestModifiedTimes = jObject.optJSONArray("latest_modified_times");
                if (jLastestModifiedTimes != null) {
                    for (int i = 0; i < jLastestModifiedTimes.length(); i++) {
                        // Each entry is parsed on its own: an entry without book_source or
                        // latest_modified_time is skipped, and the rest still load.
                        try {
                            JSONObject jLastestModifiedTime = jLastestModifiedTimes
                                    .getJSONObject(i);
                            mLastestModifiedTimes.put(jLastestModifiedTime.getInt("book_source"),
                                    jLastestModifiedTime.getLong("latest_modified_time"));
                        } catch (JSONException e) {
                        }
                    }
                }

                mVersions = new HashMap<Integer, Long>();
                JSONArray jVersions = jObject.optJSONArray("versions");
                if (jVersions != null) {
                    for (int i = 0; i < jVersions.length(); i++) {
                        // If two entries share a book_source, the later one wins:
                        // [{book_source:1,version:5},{book_source:1,version:7}] gives version 7
                        // for source 1.
                        try {
                            JSONObject jVersion = jVersions.getJSONObject(i);
                            mVersions.put(jVersion.getInt("book_source"),
                                    jVersion.getLong("version"));
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }

        /**
         * Writes each map as an array of small objects, so versions {2:9} becomes
         * versions:[{book_source:2,version:9}]. Array order follows HashMap iteration order, which
         * is unspecified; the constructor reads entries by key, so order does not change the
         * restored maps.
         */
        public JSONObject toJSONObject() {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("account_uuid", mAccountUuid);

                JSONArray jLastestModifiedTimes = new JSONArray();
                for (int bookSource : mLastestModifiedTimes.keySet()) {
                    JSONObject jLastestModifiedTime = new JSONObject();
                    jLastestModifiedTime.put("book_source", bookSource);
                    jLastestModifiedTime.put("latest_modified_time",
                            mLastestModifiedTimes.get(bookSource));
                    jLastestModifiedTimes.put(jLastestModifiedTime);
                }
                jObject.put("latest_modified_times", jLastestModifiedTimes);

                JSONArray jVersions = new JSONArray();
                for (int bookSource : mVersions.keySet()) {
                    JSONObject jVersion = new JSONObject();
                    jVersion.put("book_source", bookSource);
                    jVersion.put("version", mVersions.get(bookSource));
                    jVersions.put(jVersion);
                }
                jObject.put("versions", jVersions);
            } catch (JSONException e) {
            }
            return jObject;
        }
    }

}
