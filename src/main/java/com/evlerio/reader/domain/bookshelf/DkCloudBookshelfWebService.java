package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The web API of the user's cloud shelf and cloud read history. Each call covers several book
 * source types at once and answers per type:
 * <ul>
 * <li>POST &lt;base&gt;/sync/bookshelf/sync_down, "params" = [{book_source_type, timestamp}] →
 * data [{book_source_type, version, items [{book_id, category, status, modified_time}]}]</li>
 * <li>POST &lt;base&gt;/sync/bookshelf/sync_up, "params" = [{book_source_type, version, changes
 * [{book_id, category, status, operation, client_time}]}] → data [{book_source_type, version,
 * latest_modified_time}]; result 209 when a version is stale</li>
 * <li>POST &lt;base&gt;/sync/readhistory/sync_down, "params" = [{book_source_type, count}] → data
 * [{book_source_type, items [{book_id, reading_time, deleted}]}]</li>
 * <li>POST &lt;base&gt;/sync/readhistory/sync_up, "params" = [{book_source_type, changes [{book_id,
 * reading_time, deleted, operation}]}]</li>
 * </ul>
 */
public class DkCloudBookshelfWebService extends DkWebService {

    public static class ParamOfBookshelfSyncDown {
        public int mBookSourceType;
        public long mTimestamp;
    }

    public static class ResultOfBookshelfSyncDown {
        public int mBookSourceType;
        public long mVersion;
        public List<CloudBookshelfItem> mBookshelfItems = new ArrayList<CloudBookshelfItem>();
    }

    public static class ParamOfBookshelfSyncUp {
        public int mBookSourceType;
        public long mVersion;
        public List<CloudBookshelfItem> mChanges = new ArrayList<CloudBookshelfItem>();
    }

    public static class ResultOfBookshelfSyncUp {
        public int mBookSourceType;
        public long mVersion;
        public long mLatestModifiedTime;
    }

    public static class ParamOfReadingHistorySyncDown {
        public int mBookSourceType;
        public int mCount;
    }

    public static class ResultOfReadingHistorySyncDown {
        public int mBookSourceType;
        public List<CloudReadingHistoryItem> mReadingHistory = new ArrayList<CloudReadingHistoryItem>();
    }

    public static class ParamOfReadingHistorySyncUp {
        public int mBookSourceType;
        public List<CloudReadingHistoryItem> mChanges = new ArrayList<CloudReadingHistoryItem>();
    }

    public DkCloudBookshelfWebService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    private JSONObject post(String path, JSONArray params) throws Exception {
        return getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + path,
                "params", params.toString())));
    }

    private static <T> WebQueryResult<T> status(JSONObject json) {
        WebQueryResult<T> result = new WebQueryResult<T>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }

    public WebQueryResult<HashMap<Integer, ResultOfBookshelfSyncDown>> syncDownBookshelf(List<ParamOfBookshelfSyncDown> params) throws Exception {
        JSONArray array = new JSONArray();
        for (ParamOfBookshelfSyncDown param : params) {
            JSONObject item = new JSONObject();
            item.put("book_source_type", param.mBookSourceType);
            item.put("timestamp", param.mTimestamp);
            array.put(item);
        }
        JSONObject json = post("/sync/bookshelf/sync_down", array);
        WebQueryResult<HashMap<Integer, ResultOfBookshelfSyncDown>> result = status(json);
        HashMap<Integer, ResultOfBookshelfSyncDown> map = new HashMap<Integer, ResultOfBookshelfSyncDown>();
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject typeJson = data.getJSONObject(i);
                ResultOfBookshelfSyncDown typeResult = new ResultOfBookshelfSyncDown();
                typeResult.mBookSourceType = typeJson.optInt("book_source_type");
                typeResult.mVersion = typeJson.optLong("version");
                JSONArray items = typeJson.optJSONArray("items");
                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject itemJson = items.getJSONObject(j);
                        CloudBookshelfItem item = new CloudBookshelfItem(typeResult.mBookSourceType,
                                itemJson.optString("book_id"), itemJson.optString("category"));
                        item.mStatus = itemJson.optInt("status", CloudBookshelfItem.STATUS_NORMAL);
                        item.mLatestCloudModifiedTime = itemJson.optLong("modified_time");
                        item.mLatestClientModifiedTime = itemJson.optLong("client_time", item.mLatestCloudModifiedTime);
                        typeResult.mBookshelfItems.add(item);
                    }
                }
                map.put(typeResult.mBookSourceType, typeResult);
            }
        }
        result.mValue = map;
        return result;
    }

    public WebQueryResult<HashMap<Integer, ResultOfBookshelfSyncUp>> syncUpBookshelf(Collection<ParamOfBookshelfSyncUp> params) throws Exception {
        JSONArray array = new JSONArray();
        for (ParamOfBookshelfSyncUp param : params) {
            JSONObject item = new JSONObject();
            item.put("book_source_type", param.mBookSourceType);
            item.put("version", param.mVersion);
            JSONArray changes = new JSONArray();
            for (CloudBookshelfItem change : param.mChanges) {
                JSONObject changeJson = new JSONObject();
                changeJson.put("book_id", change.mBookIdAtCloud);
                changeJson.put("category", change.mBookCategory);
                changeJson.put("status", change.mStatus);
                changeJson.put("operation", change.mLocalOperationType);
                changeJson.put("client_time", change.mLocalOperationTime);
                changes.put(changeJson);
            }
            item.put("changes", changes);
            array.put(item);
        }
        JSONObject json = post("/sync/bookshelf/sync_up", array);
        WebQueryResult<HashMap<Integer, ResultOfBookshelfSyncUp>> result = status(json);
        HashMap<Integer, ResultOfBookshelfSyncUp> map = new HashMap<Integer, ResultOfBookshelfSyncUp>();
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject typeJson = data.getJSONObject(i);
                ResultOfBookshelfSyncUp typeResult = new ResultOfBookshelfSyncUp();
                typeResult.mBookSourceType = typeJson.optInt("book_source_type");
                typeResult.mVersion = typeJson.optLong("version");
                typeResult.mLatestModifiedTime = typeJson.optLong("latest_modified_time");
                map.put(typeResult.mBookSourceType, typeResult);
            }
        }
        result.mValue = map;
        return result;
    }

    public WebQueryResult<HashMap<Integer, ResultOfReadingHistorySyncDown>> syncDownReadingHistory(List<ParamOfReadingHistorySyncDown> params) throws Exception {
        JSONArray array = new JSONArray();
        for (ParamOfReadingHistorySyncDown param : params) {
            JSONObject item = new JSONObject();
            item.put("book_source_type", param.mBookSourceType);
            item.put("count", param.mCount);
            array.put(item);
        }
        JSONObject json = post("/sync/readhistory/sync_down", array);
        WebQueryResult<HashMap<Integer, ResultOfReadingHistorySyncDown>> result = status(json);
        HashMap<Integer, ResultOfReadingHistorySyncDown> map = new HashMap<Integer, ResultOfReadingHistorySyncDown>();
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject typeJson = data.getJSONObject(i);
                ResultOfReadingHistorySyncDown typeResult = new ResultOfReadingHistorySyncDown();
                typeResult.mBookSourceType = typeJson.optInt("book_source_type");
                JSONArray items = typeJson.optJSONArray("items");
                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject itemJson = items.getJSONObject(j);
                        CloudReadingHistoryItem item = new CloudReadingHistoryItem(typeResult.mBookSourceType, itemJson.optString("book_id"));
                        item.mLastestReadingTime = itemJson.optLong("reading_time");
                        item.mIsDeleted = itemJson.optBoolean("deleted", false);
                        typeResult.mReadingHistory.add(item);
                    }
                }
                map.put(typeResult.mBookSourceType, typeResult);
            }
        }
        result.mValue = map;
        return result;
    }

    public WebQueryResult<Void> syncUpReadingHistory(Collection<ParamOfReadingHistorySyncUp> params) throws Exception {
        JSONArray array = new JSONArray();
        for (ParamOfReadingHistorySyncUp param : params) {
            JSONObject item = new JSONObject();
            item.put("book_source_type", param.mBookSourceType);
            JSONArray changes = new JSONArray();
            for (CloudReadingHistoryItem change : param.mChanges) {
                JSONObject changeJson = new JSONObject();
                changeJson.put("book_id", change.mBookIdAtCloud);
                changeJson.put("reading_time", change.mLastestReadingTime);
                changeJson.put("deleted", change.mIsDeleted);
                changeJson.put("operation", change.mLocalOperationType);
                changes.put(changeJson);
            }
            item.put("changes", changes);
            array.put(item);
        }
        return status(post("/sync/readhistory/sync_up", array));
    }
}
