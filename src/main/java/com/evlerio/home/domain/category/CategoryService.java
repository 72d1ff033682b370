/*
 * Fetches the store's category overview, the books of one category and its submenu over the user
 * web session. queryCategoryData requests the overview, saves the raw JSON in MMKV, then turns
 * each of the four configured top-level keys into a CategoryGroupData. queryCategoryCacheData
 * repeats that parse on the saved JSON, so it only has content after a successful online query.
 * The book and submenu queries pick their URL paths through CategoryUrlLoader by display name and
 * send the login cookie's CSRF values as request parameters.
 */
package com.evlerio.home.domain.category;

import android.text.TextUtils;

import com.evlerio.home.category.CategoryListData;
import com.evlerio.home.domain.store.StoreBookBaseInfo;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryService extends DkUserWebService {

    private static final String CATEGORY_BOOK_INFO_HTTP_CACHE = "category_book_info_http_cache";
    private static final String CATEGORY_BOOK_INFO_HTTP_CACHE_KEY = "category_book_info_http_cache_key";
    /**
     * Top-level JSON keys mapped to display names; LinkedHashMap keeps insertion order, so groups
     * come out as book, male, female, comic.
     */
    private LinkedHashMap<String, String> mCategoryNameMap = new LinkedHashMap<String, String>() {
        {
            put("book", "图书");
            put("male", "男生");
            put("female", "女生");
            put("comic", "漫画");
        }
    };
    /**
     * Subtitles are keyed by the display name, not the JSON key, so each lookup goes through a
     * value of mCategoryNameMap first.
     */
    private HashMap<String, String> mSubNameMap = new HashMap<String, String>() {
        {
            put("图书", "/成功励志/");
            put("男生", "/玄幻仙境/");
            put("女生", "/浪漫青春/");
            put("漫画", "/热血都市/");
        }
    };

    public CategoryService(WebSession session, LoginAccountInfo info) {
        super(session, info);
        MMKV.mmkvWithID(CATEGORY_BOOK_INFO_HTTP_CACHE_KEY);
    }

    private static final String CATEGORY_DATA_REQUEST_URL = "/hs/v4/market/category";

    /**
     * Throws on network or parse failure; a response without "result" reads as 0 through optInt
     * and is handled as success.
     */
    public WebQueryResult<List<CategoryGroupData>> queryCategoryData() throws Exception {

        JSONObject jsonContent = this.getJsonContent(this.execute(this.createGetRequest(true, this.getBaseUri() +
                CATEGORY_DATA_REQUEST_URL)));
        WebQueryResult result = new WebQueryResult<>();
        result.mStatusCode = jsonContent.optInt("result");
        // A nonzero status returns with no value set, so callers must check mStatusCode before
        // reading mValue.
        if (result.mStatusCode != 0) {
            return result;
        } else {

            MMKV kv = MMKV.mmkvWithID(CATEGORY_BOOK_INFO_HTTP_CACHE);
            // The whole response is cached before parsing, so queryCategoryCacheData can rebuild
            // the same groups later.
            kv.putString(CATEGORY_BOOK_INFO_HTTP_CACHE_KEY, jsonContent.toString());

            List<CategoryGroupData> categoryGroupDataList = new LinkedList<>();
            Set<String> keys = mCategoryNameMap.keySet(); // 返回此映射中包含的键的 Set 视图
            for (String key : keys) {
                // A missing key gives a null categoryData; CategoryGroupData then fails isValid
                // and the group is skipped.
                JSONObject categoryData = jsonContent.optJSONObject(key);
                String categoryName = mCategoryNameMap.get(key);
                String subName = mSubNameMap.get(categoryName);

                CategoryGroupData categoryGroupData = new CategoryGroupData(categoryData, categoryName,
                        subName);
                if (categoryGroupData.isValid()) {
                    categoryGroupDataList.add(categoryGroupData);
                }
            }

            result.mValue = categoryGroupDataList;
            return result;
        }
    }

    /**
     * Returns an empty list when nothing is cached; unparsable cached text makes the JSONObject
     * constructor throw JSONException to the caller.
     */
    public List<CategoryGroupData> queryCategoryCacheData() throws Exception {

        MMKV kv = MMKV.mmkvWithID(CATEGORY_BOOK_INFO_HTTP_CACHE);
        String cacheData = kv.getString(CATEGORY_BOOK_INFO_HTTP_CACHE_KEY, "");
        List<CategoryGroupData> categoryDataList = new LinkedList<>();

        if (TextUtils.isEmpty(cacheData)) {
            return categoryDataList;
        }

        JSONObject cacheJson = new JSONObject(cacheData);
        List<CategoryGroupData> categoryGroupDataList = new LinkedList<>();
        Set<String> keys = mCategoryNameMap.keySet(); // 返回此映射中包含的键的 Set 视图
        for (String key : keys) {
            JSONObject categoryData = cacheJson.optJSONObject(key);
            String categoryName = mCategoryNameMap.get(key);
            String subName = mSubNameMap.get(categoryName);

            CategoryGroupData categoryGroupData = new CategoryGroupData(categoryData, categoryName,
                    subName);
            if (categoryGroupData.isValid()) {
                categoryGroupDataList.add(categoryGroupData);
            }
        }

        return categoryGroupDataList;
    }

    /**
     * Reads one page of books; start is sent as the offset and also handed to mergeBookItems, and
     * the sort rule becomes an extra parameter name whose value is "1".
     */
    public WebQueryResult<CategoryListData> queryCategoryBooks(String categoryName, String categoryId, int start, int count, CategoryUrlLoader.RequestRule requestRule) throws Exception {
        CategoryUrlLoader loader = CategoryUrlLoader.createCategoryUrlLoader(categoryName);
        String[] csrfCode = this.mLoginCookie.genCsrfCode();
        // Parameters follow the CSRF entries as name/value pairs; for example with two CSRF
        // entries, start 0, count 20 and HOT, params becomes [c0, c1, "start", "0", "count", "20",
        // "click", "1"].
        String[] params = new String[csrfCode.length + 6];

        int index;
        for (index = 0; index < csrfCode.length; ++index) {
            params[index] = csrfCode[index];
        }

        index = csrfCode.length;
        params[index] = "start";
        params[index + 1] = String.valueOf(start);
        params[index + 2] = "count";
        params[index + 3] = String.valueOf(count);
        params[index + 4] = requestRule.transitionToPara();
        params[index + 5] = "1";

        JSONObject jsonContent = this.getJsonContent(this.execute(this.createGetRequest(true, this.getBaseUri() +
                loader.getQueryBookUrl(categoryId), params)));
        WebQueryResult result = new WebQueryResult();
        result.mStatusCode = jsonContent.optInt("result");
        if (result.mStatusCode != 0) {
            return result;
        } else {
            CategoryListData data = new CategoryListData();
            data.setTotal(jsonContent.optInt("total"));
            data.mergeBookItems(paraJsonToStoreBookBaseInfo(jsonContent), start);
            result.mValue = data;
            return result;
        }
    }

    /**
     * Fetches the child categories of categoryId; the request carries the CSRF values copied into
     * params and no paging or sort parameters.
     */
    public WebQueryResult<List<CategorySubmenuItem>> queryCategorySubmenuData(String categoryName, String categoryId) throws Exception {
        CategoryUrlLoader loader = CategoryUrlLoader.createCategoryUrlLoader(categoryName);
        String[] csrfCode = this.mLoginCookie.genCsrfCode();
        String[] params = new String[4];

        int index;
        for (index = 0; index < csrfCode.length; ++index) {
            params[index] = csrfCode[index];
        }

        JSONObject jsonContent = this.getJsonContent(this.execute(this.createGetRequest(true, this.getBaseUri() +
                loader.getQuerySubmenuItemUrl(categoryId), params)));
        WebQueryResult result = new WebQueryResult();
        result.mStatusCode = jsonContent.optInt("result");
        if (result.mStatusCode != 0) {
            return result;
        } else {
            result.mValue = paraJsonToCategorySubmenuItem(jsonContent);
            return result;
        }
    }

    /**
     * Reads cate.children; a missing children array gives an empty list, and children with an
     * empty category_id or label are left out, so list order follows the response.
     */
    private List<CategorySubmenuItem> paraJsonToCategorySubmenuItem(JSONObject jsonObject) {
        List<CategorySubmenuItem> list = new ArrayList();
        JSONObject cate = jsonObject.optJSONObject("cate");
        JSONArray children = cate.optJSONArray("children");
        if (children == null) {
            return list;
        } else {
            for (int i = 0; i < children.length(); ++i) {
                // A child that is not a JSON object throws JSONException here and is skipped after
                // its stack trace is printed, while the loop goes on with the rest.
                try {
                    JSONObject child = children.getJSONObject(i);
                    String categoryId = child.optString("category_id");
                    String label = child.optString("label");
                    if (!TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(label)) {
                        CategorySubmenuItem item = new CategorySubmenuItem(categoryId, label);
                        list.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return list;

        }
    }

    /**
     * Wraps each object in "items" as a StoreBookBaseInfo in response order; entries that are not
     * objects are logged and skipped.
     */
    private List<StoreBookBaseInfo> paraJsonToStoreBookBaseInfo(JSONObject jsonObject) {
        List<StoreBookBaseInfo> list = new ArrayList();
        JSONArray items = jsonObject.optJSONArray("items");

        for (int i = 0; i < items.length(); ++i) {
            try {
                JSONObject item = items.getJSONObject(i);
                if (item != null) {
                    list.add(new StoreBookBaseInfo(item));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

}
