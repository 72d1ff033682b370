/*
 * Keeps a per-account list of cloud reading history items together with one info record holding
 * the account UUID and the latest sync-down time. CloudReadingHistoryCacheHelper tells the base
 * list cache how to turn the info and the items into JSONObject and back, and how to derive an id
 * for each item. queryInfo fills an empty account UUID from the login account and saves it before
 * returning.
 */
package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import com.evlerio.reader.common.cache.BackupedDatabaseListCache;
import com.evlerio.reader.common.cache.DataItemJSONObjectHelper;
import com.evlerio.reader.common.cache.ListCache;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudReadingHistoryCache extends
        BackupedDatabaseListCache<CloudReadingHistoryCache.CloudReadingHistoryInfo, CloudReadingHistoryItem, JSONObject> {

    private final LoginAccountInfo mLoginAccountInfo;

    /**
     * Given to the base cache at construction and again by upgradeVersion(), so both use 0.
     */
    private static final int CURRENT_VERSION = 0;

    public CloudReadingHistoryCache(LoginAccountInfo loginAccountInfo) {
        // The account UUID in the store name keeps each account's history separate.
        super("CloudReadingHistoryCachePrefix_" + loginAccountInfo.mAccountUuid,
                DataItemJSONObjectHelper.Default, new CloudReadingHistoryCacheHelper(),
                CURRENT_VERSION);
        mLoginAccountInfo = loginAccountInfo;
    }

    public void upgradeVersion() {
        upgradeVersion(CURRENT_VERSION);
    }

    @Override
    public CloudReadingHistoryInfo queryInfo() {
        // An info read from null, or from JSON without account_uuid, has an empty UUID; that UUID
        // is filled from the login account and written back, so later reads already find it.
        CloudReadingHistoryInfo info = super.queryInfo();
        if (TextUtils.isEmpty(info.mAccountUuid)) {
            info.mAccountUuid = mLoginAccountInfo.mAccountUuid;
            super.updateInfo(info);
        }

        return info;
    }

    public static class CloudReadingHistoryCacheHelper
            extends
            ListCache.ListCacheHelperBase<CloudReadingHistoryInfo, CloudReadingHistoryItem, JSONObject> {

        @Override
        public JSONObject serializeInfoToJson(CloudReadingHistoryInfo info) {
            // A null info is stored as an empty JSON object, which reads back as an empty UUID and
            // a sync-down time of 0.
            return (info == null) ? new JSONObject() : info.toJSONObject();
        }

        @Override
        public CloudReadingHistoryInfo deserializeInfoFromJson(JSONObject jInfo) {
            return new CloudReadingHistoryInfo(jInfo);
        }

        @Override
        public String getUniqueId(CloudReadingHistoryItem item) {
            // The id is built from the source type and the cloud book id, as in the bookshelf
            // cache.
            return BookIdHelper.getUniqueBookIdAtCloudForCache(item.mBookSourceType,
                    item.mBookIdAtCloud);
        }

        @Override
        public JSONObject serializeItemToJson(CloudReadingHistoryItem item, JSONObject jItem) {
            // The passed jItem is not used; the item writes its own JSON.
            if (item == null) {
                return null;
            }

            return item.toJSONObject();
        }

        @Override
        public CloudReadingHistoryItem deserializeItemFromJson(String id, JSONObject jItem) {
            // Null JSON or an object with no keys yields no item.
            if (jItem == null || jItem.length() == 0) {
                return null;
            }

            return new CloudReadingHistoryItem(jItem);
        }

    }

    public static class CloudReadingHistoryInfo {

        public String mAccountUuid;

        public long mLatestSyncDownTime;

        /**
         * Null input leaves mLatestSyncDownTime at its default 0; a missing latest_sync_down_time
         * also reads as 0 through optLong.
         */
        public CloudReadingHistoryInfo(JSONObject jInfo) {
            if (jInfo == null) {
                mAccountUuid = "";
            } else {
                mAccountUuid = jInfo.optString("account_uuid");
                mLatestSyncDownTime = jInfo.optLong("latest_sync_down_time");
            }
        }

        /**
         * Writes the same keys the constructor reads, so passing this output back to the
         * constructor restores both fields.
         */
        public JSONObject toJSONObject() {
            JSONObject jInfo = new JSONObject();
            try {
                jInfo.put("account_uuid", mAccountUuid);
                jInfo.put("latest_sync_down_time", mLatestSyncDownTime);
            } catch (JSONException e) {
            }
            return jInfo;
        }

    }

}
