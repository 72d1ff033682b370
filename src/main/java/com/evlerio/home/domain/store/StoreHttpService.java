/*
 * Wraps the store's HTTP endpoints for book details, store lists, ranks, comments, favourites and
 * VIP data. Each public method builds a GET or POST request against getBaseUri(), runs it through
 * the inherited execute, parses the reply with getJsonContent, and returns a WebQueryResult
 * holding a status code and, on success, a parsed value. Most methods copy the server's "result"
 * field into mStatusCode and usually return before parsing when it is non-zero; some also set
 * status 1 themselves when parsing fails or yields nothing. Query parameters are always a flat
 * sequence of alternating names and values. The only state kept across calls is the MMKV copy of
 * the store book reply: getStoreBookInfos writes it and getStoreBookInfosCache reads it back, so
 * the cache path needs one successful non-empty fetch first.
 */
package com.evlerio.home.domain.store;

import android.text.TextUtils;

import com.evlerio.core.sys.DigestUtils;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.favorite.DkStoreAbsBookInfo;
import com.evlerio.home.domain.shelf.BookBaseInfo;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.home.personal.UserVipStatus;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends DkUserWebService, which supplies createGetRequest, createPostRequest, execute,
 * getJsonContent, patchTrackInfo, getBaseUri and mLoginCookie. The class keeps no instance fields
 * of its own, only static constants.
 */
public class StoreHttpService extends DkUserWebService {

    /**
     * Local status values for mStatusCode. SC_OK matches the server's success value in "result".
     * Many methods write the literals 0 and 1 directly, and these equal SC_OK and SC_ERROR.
     */
    public static final int SC_OK = 0;
    public static final int SC_ERROR = 1;

    /**
     * Chooses the channel that getStoreThemeInfos queries. The recommend type also triggers
     * insertion of the fiction recommendation theme, and the discount type is the only one that
     * turns on price display.
     */
    public enum StoreRequestListType {
        STORE_REQUEST_RECOMMEND_TYPE,           // 编辑推荐
        STORE_REQUEST_DISCOUNT_TYPE,            // 限时抢购
        STORE_REQUEST_VIP_TYPE,                 // 会员精选
        STORE_REQUEST_FREE_TYPE                 // 装机必备
    }

    /**
     * Both arguments go straight to DkUserWebService.
     */
    public StoreHttpService(WebSession webSession, LoginAccountInfo accountInfo) {
        super(webSession, accountInfo);
    }

    /**
     * Requests /store/v0/android/book/{id} with toc set to 1 or 0 and related set to 0, then
     * parses the whole reply into a BookDetail. A non-zero server "result" is returned unchanged
     * and has no value. Status becomes 1 when parseJSONObject throws, in which case the value
     * stays unset, or when isValid() is false.
     */
    public WebQueryResult<BookDetail> getBookDetail(String id, boolean bWantToc, String publicData) throws Exception {
        HttpRequest request = createGetRequest(false,
                getBaseUri() + "/store/v0/android/book/" + id,
                "toc", String.valueOf(bWantToc ? 1 : 0),
                "related", "0");
        // Attaches publicData through the inherited patchTrackInfo. It has to run before execute
        // to affect the request being sent.
        patchTrackInfo(request, publicData);

        HttpResponse response = execute(request);

        WebQueryResult<BookDetail> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        // getInt throws JSONException when "result" is absent, so such a reply fails the whole
        // call with an exception rather than a status.
        resultObj.mStatusCode = jsonContent.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        BookDetail detail = new BookDetail();
        try {
            detail.parseJSONObject(jsonContent);
        } catch (Exception e) {
            resultObj.mStatusCode = 1;
            return resultObj;
        }
        // An invalid detail is still placed in mValue with status 1, so callers must test
        // mStatusCode, not whether mValue is null.
        if (!detail.isValid())
            resultObj.mStatusCode = 1;
        resultObj.mValue = detail;
        return resultObj;
    }

    /**
     * Same flow as getBookDetail, sent to the comic detail path. The reply goes through the same
     * BookDetail parser and the same validity check.
     */
    public WebQueryResult<BookDetail> getComicDetail(String id, boolean bWantToc, String publicData) throws Exception {
        HttpRequest request = createGetRequest(false,
                getBaseUri() + "/store/v0/comic/detail/" + id,
                "toc", String.valueOf(bWantToc ? 1 : 0),
                "related", "0");
        patchTrackInfo(request, publicData);

        HttpResponse response = execute(request);

        WebQueryResult<BookDetail> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        resultObj.mStatusCode = jsonContent.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        BookDetail detail = new BookDetail();
        try {
            detail.parseJSONObject(jsonContent);
        } catch (Exception e) {
            resultObj.mStatusCode = 1;
            return resultObj;
        }
        // As in getBookDetail, a detail that fails isValid() is returned with status 1 rather than
        // dropped.
        if (!detail.isValid())
            resultObj.mStatusCode = 1;
        resultObj.mValue = detail;
        return resultObj;
    }

    /**
     * Same flow as getBookDetail, sent to the fiction detail path and parsed into a BookDetail.
     */
    public WebQueryResult<BookDetail> getFictionDetail(String id, boolean bWantToc, String publicData) throws Exception {
        HttpRequest request = createGetRequest(false,
                getBaseUri() + "/store/v0/fiction/detail/" + id,
                "toc", String.valueOf(bWantToc ? 1 : 0),
                "related", "0");
        patchTrackInfo(request, publicData);

        HttpResponse response = execute(request);

        WebQueryResult<BookDetail> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        resultObj.mStatusCode = jsonContent.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        BookDetail detail = new BookDetail();
        try {
            detail.parseJSONObject(jsonContent);
        } catch (Exception e) {
            resultObj.mStatusCode = 1;
            return resultObj;
        }
        if (!detail.isValid())
            resultObj.mStatusCode = 1;
        resultObj.mValue = detail;
        return resultObj;
    }

    /**
     * Fetches the fixed store channel and turns its "items" into StoreBookDetail entries. A
     * non-empty result also refreshes the MMKV cache that getStoreBookInfosCache reads.
     */
    public WebQueryResult<List<StoreBookDetail>> getStoreBookInfos() throws Exception {
        HttpRequest request = null;
        request = createGetRequest(false,
                getBaseUri() + "/hs/v4/channel/query/1477");

        HttpResponse response = execute(request);
        WebQueryResult<List<StoreBookDetail>> result = new WebQueryResult<>();
        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        // optInt reads a missing "result" as 0, so a reply without that field is treated as
        // success.
        result.mStatusCode = jsonResult.optInt("result");
        if (result.mStatusCode != 0) {
            return result;
        }
        List<StoreBookDetail> list = createStoreBookInfosFromJson(jsonResult);
        // Only a list with at least one valid entry is cached, so an empty reply never overwrites
        // the last good copy. The empty case returns status 1 with the empty list still in mValue.
        if (list.size() > 0) {
            MMKV mmkv = MMKV.mmkvWithID(STORE_BOOK_INFO_HTTP_CACHE);
            // The whole reply is stored rather than the parsed list, so the cache is later
            // re-parsed by the same createStoreBookInfosFromJson.
            mmkv.putString(STORE_BOOK_INFO_HTTP_CACHE_KEY, jsonResult.toString());
        } else {
            result.mStatusCode = 1;
        }
        result.mValue = list;
        return result;
    }

    /**
     * Rebuilds the store book list from the JSON saved by getStoreBookInfos, without any network
     * call. The status is only written when no valid entry is found, and then it is 1.
     */
    public WebQueryResult<List<StoreBookDetail>> getStoreBookInfosCache() throws Exception {
        WebQueryResult<List<StoreBookDetail>> result = new WebQueryResult<>();
        MMKV mmkv = MMKV.mmkvWithID(STORE_BOOK_INFO_HTTP_CACHE);
        String cacheJson = mmkv.getString(STORE_BOOK_INFO_HTTP_CACHE_KEY, "");
        // Before any successful fetch, the default empty string reaches the JSONObject
        // constructor. That constructor throws JSONException on empty text, so the caller gets an
        // exception instead of status 1.
        JSONObject jsonResult = new JSONObject(cacheJson);
        List<StoreBookDetail> list = createStoreBookInfosFromJson(jsonResult);
        if (list.size() <= 0) {
            result.mStatusCode = 1;
        }
        result.mValue = list;
        return result;
    }

    /**
     * Asks the recommendation endpoint for books similar to bookId. The result is a flat list
     * built by createSimilarBookInfosFromJson.
     */
    public WebQueryResult<List<BookBaseInfo>> getSimilarBookInfos(String bookId) throws Exception {
        // item_type is 1 when BookUiUtils.checkBookId accepts the id and 2 otherwise. For example,
        // an id that checkBookId rejects is sent as item_type=2.
        int bookType = BookUiUtils.checkBookId(bookId) ? 1 : 2;
        HttpRequest request = createGetRequest(true,
                getBaseUri() + "/rock/book/recommend/item_rec",
                "item_id", bookId,
                "item_type", String.valueOf(bookType));

        HttpResponse response = execute(request);

        WebQueryResult<List<BookBaseInfo>> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        // A missing "result" reads as 0 here, so the reply is parsed as a success.
        resultObj.mStatusCode = jsonContent.optInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        // No emptiness check is made, so status 0 can come with an empty list.
        List<BookBaseInfo> list = createSimilarBookInfosFromJson(jsonContent);
        resultObj.mValue = list;
        return resultObj;
    }

    /**
     * Returns the author text for a book, taken from the "intro" field.
     */
    public WebQueryResult<String> getAuthorInfo(String bookId) throws Exception {
        HttpRequest request = createGetRequest(false,
                getBaseUri() + "/store/v0/android/author_info/" + bookId);

        HttpResponse response = execute(request);

        WebQueryResult<String> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        resultObj.mStatusCode = jsonContent.optInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        resultObj.mValue = jsonContent.optString(AUTHOR_INTRO_KEY);
        // optString gives an empty string for a missing key, so "name" is used when "intro" is
        // missing or empty. If both are absent, the value is empty while status stays 0.
        if (TextUtils.isEmpty(resultObj.mValue))
            resultObj.mValue = jsonContent.optString("name");
        return resultObj;
    }

    /**
     * Unlike getBookDetail, this sends no related parameter and returns only the raw "book" object
     * as JSON text, with no parsing or validity check.
     */
    public WebQueryResult<String> getBookDetailString(String id, boolean bWantToc, String publicData) throws Exception {
        HttpRequest request = createGetRequest(false,
                getBaseUri() + "/store/v0/android/book/" + id,
                "toc", String.valueOf(bWantToc ? 1 : 0));
        patchTrackInfo(request, publicData);

        HttpResponse response = execute(request);

        WebQueryResult<String> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        resultObj.mStatusCode = jsonContent.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        // getJSONObject throws when the reply has no "book" object, so a status-0 reply without it
        // becomes an exception.
        resultObj.mValue = jsonContent.getJSONObject(BOOK_KEY).toString();
        return resultObj;
    }

    /**
     * The fiction and comic string variants differ from getBookDetailString only in their path and
     * in reading the payload from "item" instead of "book".
     */
    public WebQueryResult<String> getFictionDetailString(String id, boolean bWantToc, String publicData) throws Exception {
        HttpRequest request = createGetRequest(false,
                getBaseUri() + "/store/v0/fiction/detail/" + id,
                "toc", String.valueOf(bWantToc ? 1 : 0));
        patchTrackInfo(request, publicData);

        HttpResponse response = execute(request);

        WebQueryResult<String> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        resultObj.mStatusCode = jsonContent.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }
        // Throws if "item" is missing or is not an object, even when status is 0.
        resultObj.mValue = jsonContent.getJSONObject("item").toString();
        return resultObj;
    }

    /**
     * Comic counterpart of getFictionDetailString: it returns the raw "item" object as text.
     */
    public WebQueryResult<String> getComicDetailString(String id, boolean bWantToc, String publicData) throws Exception {
        HttpRequest request = createGetRequest(false,
                getBaseUri() + "/store/v0/comic/detail/" + id,
                "toc", String.valueOf(bWantToc ? 1 : 0));
        patchTrackInfo(request, publicData);

        HttpResponse response = execute(request);

        WebQueryResult<String> resultObj = new WebQueryResult<>();
        JSONObject jsonContent;
        jsonContent = getJsonContent(response, "UTF-8");
        resultObj.mStatusCode = jsonContent.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }
        resultObj.mValue = jsonContent.getJSONObject("item").toString();
        return resultObj;
    }

    /**
     * Maps the list type to a channel id, posts to that channel, and builds one StoreThemeInfo per
     * entry of "items", in array order. Only the discount type sets the price flag. A null or
     * unmatched listType leaves channelId empty, so the request goes to the bare channel query
     * path.
     */
    public WebQueryResult<List<StoreThemeInfo>> getStoreThemeInfos(StoreRequestListType listType) throws Exception {
        String channelId = "";
        boolean isPayMent = false;
        if (listType == StoreRequestListType.STORE_REQUEST_RECOMMEND_TYPE) {
            channelId = "1814";
        } else if (listType == StoreRequestListType.STORE_REQUEST_DISCOUNT_TYPE) {
            channelId = "1815";
            isPayMent = true;
        } else if (listType == StoreRequestListType.STORE_REQUEST_VIP_TYPE) {
            channelId = "2061";
        } else if (listType == StoreRequestListType.STORE_REQUEST_FREE_TYPE) {
            channelId = "2236";
        }
        // No server "result" is read for this call. Success is judged only by whether an "items"
        // array is present.
        HttpRequest request = createPostRequest(true, getBaseUri() + "/hs/v4/channel/query/" + channelId);
        HttpResponse response = execute(request);

        WebQueryResult<List<StoreThemeInfo>> result;
        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        result = new WebQueryResult<>();
        JSONArray itemArray = jsonResult.optJSONArray("items");
        // A reply without "items" returns status 1 and no value, whatever the server reported.
        if (itemArray == null) {
            result.mStatusCode = 1;
            return result;
        }

        List<StoreThemeInfo> infos = new LinkedList<>();
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject itemObject = itemArray.optJSONObject(i);

            // Each entry is passed to the builder along with the price flag and the list type, so
            // every theme knows which list it came from.
            StoreThemeInfo info = new StoreThemeInfo.Builder()
                    .jsonObject(itemObject)
                    .showPirce(isPayMent)
                    .requestType(listType)
                    .build();
            infos.add(info);
        }

        //在编辑推荐中专题后面插入小说编辑推荐
        //如果编辑推荐不为空，才插入小说编辑推荐
        if (listType == StoreRequestListType.STORE_REQUEST_RECOMMEND_TYPE) {
            // The fiction request is capped at 8 books. If it fails with status 1, the insertion
            // is simply skipped. If it throws, the exception propagates and the themes already
            // built are lost.
            WebQueryResult<StoreThemeInfo> fictionInfo = queryFictionRecommendInfo(8);
            StoreThemeInfo fictionRecommendInfo = fictionInfo.mValue;

            // queryFictionRecommendInfo assigns mValue only on success, which is why mValue is
            // null-checked before mBookList is read. The index-1 insert also needs at least one
            // theme already in the list.
            if (fictionRecommendInfo != null && fictionRecommendInfo.mBookList.size() > 0 &&
                    infos.size() > 0) {
                //先看下一个专题是什么样式, 还是得后台告知这个位置分类情况
                infos.add(1, fictionRecommendInfo);
            }
        }
        result.mStatusCode = StoreHttpService.SC_OK;
        result.mValue = infos;

        return result;
    }

    /**
     * Fetches fiction editor picks with item_type=2 and turns the raw reply into a theme through
     * StoreThemeMergeUtils. The status is SC_OK with the theme only when it holds at least one
     * book; otherwise it is 1 with no value. The server "result" is not read.
     */
    public WebQueryResult<StoreThemeInfo> queryFictionRecommendInfo(Integer count) throws Exception {
        WebQueryResult<StoreThemeInfo> result = new WebQueryResult<>();
        // Parameters are collected as alternating name and value strings, the same shape the other
        // methods pass inline as varargs.
        List<String> params = new ArrayList<>();
        params.add("item_type");
        params.add("2");
        // count is an Integer compared with 0 by unboxing, so a null count throws
        // NullPointerException. For example, count 8 sends item_type=2&count=8, while count 0
        // sends only item_type=2.
        if (count != 0) {
            params.add("count");        ///指定数量，若不指定，返回的条目数不定
            params.add(count.toString());
        }
        HttpRequest request = createGetRequest(true, getBaseUri() + "/store/v0/web/reader_editor",
                params.toArray(new String[]{}));
        HttpResponse response = execute(request);

        JSONObject jsonObject = getJsonContent(response, "UTF-8");

        StoreThemeInfo info = StoreThemeMergeUtils.createFictionRecommendInfo(jsonObject);
        if (info.mBookList.size() > 0) {
            result.mStatusCode = StoreHttpService.SC_OK;
            result.mValue = info;
        } else {
            result.mStatusCode = 1;
        }
        return result;
    }

    /**
     * Sends start and count, followed by any pairs the channel adds, to the path the channel
     * supplies.
     */
    public WebQueryResult<StoreRankData> queryRankData(RankChannel channel, Integer start, Integer count) throws Exception {
        WebQueryResult<StoreRankData> result = new WebQueryResult<>();
        List<String> params = new ArrayList<>();
        params.add("start");                  ///按照请求数量的倍数来起
        params.add(start.toString());
        params.add("count");
        params.add(count.toString());
        // The channel's pairs are appended after start and count. The name/value alternation holds
        // only if channelParam contributes whole pairs.
        params.addAll(channel.channelParam());

        HttpRequest request = createGetRequest(true, getBaseUri() + channel.channelUrl(), params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonObject = getJsonContent(response, "UTF-8");
        // Unlike most methods, this one builds a StoreRankData from the reply even when "result"
        // is non-zero, so mValue is set in both cases.
        result.mStatusCode = jsonObject.getInt("result");
        result.mValue = new StoreRankData(jsonObject, channel);
        return result;
    }

    /**
     * listType picks the path and the extra parameters. 2 selects a list by id, 1002 the fresh
     * rank, and 1000 the rank with rt set to id. 10001 selects a comic list and 101 a fiction
     * list, and both of these add the CSRF values from mLoginCookie.genCsrfCode. Any other value
     * leaves url empty, so the request targets the base URI itself.
     */
    public WebQueryResult<StoreBookListData> getStoreListInfos(int listType, String id, Integer start, Integer count) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("start");        ///按照请求数量的倍数来起
        params.add(start.toString());
        params.add("count");
        params.add(count.toString());
        String url = "";
        if (listType == 2) {
            url = "/store/v0/android/list/" + id;
        } else if (listType == 1002) {
            url = "/store/v0/android/rank/fresh";
        } else if (listType == 1000) {
            params.add("rt");           ///必须有
            params.add(id.toString());
            url = "/store/v0/android/rank";
        } else if (listType == 10001) {
            // The entries of genCsrfCode are appended in order after start and count, ahead of
            // withid.
            String[] params2 = mLoginCookie.genCsrfCode();
            for (int t = 0; t < params2.length; t++)
                params.add(params2[t]);
            params.add("withid");           ///必须有
            params.add("1");
            url = "/store/v0/comic/list/" + id;
        } else if (listType == 101) {
            // The fiction list also takes the CSRF entries, then fixes owner at "0,3".
            String[] params2 = mLoginCookie.genCsrfCode();
            for (int t = 0; t < params2.length; t++)
                params.add(params2[t]);
            params.add("owner");           ///必须有
            params.add("0,3");
            url = "/store/v0/fiction/list/" + id;
        }

        HttpRequest request = createGetRequest(true, getBaseUri() + url, params.toArray(new String[0]));

        HttpResponse response = execute(request);

        // The server "result" is ignored here as well. A reply without an "items" array is the
        // only failure reported, with status 1 and no value.
        JSONObject jsonObject = getJsonContent(response, "UTF-8");
        WebQueryResult<StoreBookListData> result = new WebQueryResult<>();
        JSONArray items_array = jsonObject.optJSONArray("items");
        if (items_array == null) {
            result.mStatusCode = 1;
            return result;
        }

        StoreBookListData listData = new StoreBookListData();
        List<StoreBookBaseInfo> infos = new LinkedList<>();
        // Every array position produces a StoreBookBaseInfo, including positions whose entry is
        // not an object; those are passed in as null.
        for (int i = 0; i < items_array.length(); i++) {
            JSONObject itemObject = items_array.optJSONObject(i);
            StoreBookBaseInfo info = new StoreBookBaseInfo(itemObject);
            infos.add(info);
        }
        listData.mBookList = infos;
        // The total and the more flag come from the top-level "book_count" and "more". Missing
        // fields give 0 and false, so paging stops when "more" is absent.
        listData.mTotal = jsonObject.optInt("book_count");
        listData.mHasMore = jsonObject.optBoolean("more", false);
        result.mStatusCode = SC_OK;
        result.mValue = listData;
        return result;
    }

    /**
     * Reuses queryFictionRecommendInfo with count 0, which means no count parameter is sent, and
     * wraps its books in a StoreBookListData. mTotal is the number of books returned, and mHasMore
     * is not set here.
     */
    public WebQueryResult<StoreBookListData> getFictionRecommendListInfos() throws Exception {
        WebQueryResult<StoreBookListData> result = new WebQueryResult<>();
        WebQueryResult<StoreThemeInfo> fictionInfo = queryFictionRecommendInfo(0);

        // queryFictionRecommendInfo sets only SC_OK or 1, so any status other than 1 guarantees
        // that mValue holds a theme with at least one book.
        if (fictionInfo.mStatusCode == 1) {
            result.mStatusCode = 1;
            return result;
        }

        result.mStatusCode = SC_OK;
        StoreBookListData listData = new StoreBookListData();

        // The books are appended to the list that StoreBookListData already holds, not assigned as
        // a new list.
        listData.mBookList.addAll(fictionInfo.mValue.mBookList);
        listData.mTotal = fictionInfo.mValue.mBookList.size();

        result.mValue = listData;
        return result;
    }


    /* 领取会员 */
    public WebQueryResult<Integer> claimVip() throws Exception {
        // Posts sn_code, computed by DigestUtils.sum from BaseEnv.get().getSn() with "md5". On
        // success, the number in "vip_day" is returned.
        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/store/v0/voucher/reader/award_vip",
                "sn_code", DigestUtils.sum(BaseEnv.get().getSn(), "md5"));

        HttpResponse response = execute(request);
        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        WebQueryResult<Integer> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        // "msg" is read with getString before the status check, so a reply without it throws even
        // when the claim failed.
        resultObj.mStatusMessage = jsonResult.getString("msg");
        if (resultObj.mStatusCode != StoreHttpService.SC_OK) {
            return resultObj;
        }

        resultObj.mValue = jsonResult.getInt("vip_day");
        return resultObj;
    }

    /**
     * Posts a book_id to the read-stat check path and reports only the status and the "more" flag.
     */
    public WebQueryResult<Void> checkBookReadStat(String bookId) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("book_id");
        params.add(bookId);

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/sync/readstat/check_book",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<Void> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");

        if (resultObj.mStatusCode != StoreHttpService.SC_OK) {
            return resultObj;
        }

        jsonResult.getJSONArray("data");
        // The "more" flag is returned as the text "true" or "false" in mStatusMessage, defaulting
        // to "false" when absent, because the value type is Void.
        resultObj.mStatusMessage = String.valueOf(jsonResult.optBoolean("more", false));
        return resultObj;
    }

    /**
     * Asks for the favourite status of one object of type 0. Both "result" and "msg" are required
     * in the reply.
     */
    public WebQueryResult<Boolean> checkBookFavState(String bookId) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("object_id");
        params.add(bookId);
        params.add("type");
        params.add(String.valueOf(0));

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/fav/status",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<Boolean> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        resultObj.mStatusMessage = jsonResult.getString("msg");

        if (resultObj.mStatusCode != StoreHttpService.SC_OK) {
            return resultObj;
        }

        // The value is true only when the first entry of "data" equals bookId. It is false when
        // data is missing, empty, or starts with a different id; for example, data ["b2"] checked
        // against "b1" gives false.
        resultObj.mValue = false;
        JSONArray data = jsonResult.optJSONArray("data");
        if (data != null && data.length() > 0) {
            resultObj.mValue = TextUtils.equals(data.getString(0), bookId);
        }
        return resultObj;
    }

    /**
     * Uses the same parameters as checkBookFavState. It posts to fav/add when add is true and
     * fav/remove otherwise, and returns only the status and message.
     */
    public WebQueryResult<Void> updateBookFavState(String bookId, boolean add) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("object_id");
        params.add(bookId);
        params.add("type");
        params.add(String.valueOf(0));

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/fav/" + (add ? "add" : "remove"),
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<Void> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        resultObj.mStatusMessage = jsonResult.getString("msg");
        return resultObj;
    }

    /* 书籍评论中的部分评论 */
    public WebQueryResult<StoreCommentListInfo> queryCommentList(String id, int start, int count) throws Exception {
        // Sends the book id both as a parameter and in the path, with owner fixed at "1".
        List<String> params = new ArrayList<>();
        params.add("book_id");
        params.add(id);
        params.add("owner");                ///是否只返回用户评论, '1'=只显示用户; '0'=显示作者和编辑推荐; ''=显示所有
        params.add("1");
        params.add("start");                ///按照请求数量的倍数来起
        params.add(Integer.toString(start));
        params.add("count");
        params.add(Integer.toString(count));

        HttpRequest request = createGetRequest(true,
                getBaseUri() + "/store/v0/comment/book/" + id,
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        WebQueryResult<StoreCommentListInfo> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        if (resultObj.mStatusCode != StoreHttpService.SC_OK) {
            return resultObj;
        }
        StoreCommentListInfo info = new StoreCommentListInfo(jsonResult);
        // A successful reply with no comment items becomes status 1 with no value, so callers see
        // an empty page as a failure.
        if (info.mItems.size() > 0) {
            resultObj.mValue = info;
        } else {
            resultObj.mStatusCode = 1;
        }

        return resultObj;
    }

    /**
     * Pages the replies under one comment. Unlike queryCommentList, an empty reply list still
     * counts as success and is returned in mValue.
     */
    public WebQueryResult<StoreCommentListInfo> queryReplyCommentList(String replyId, int start, int count) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("start");                ///按照请求数量的倍数来起
        params.add(Integer.toString(start));
        params.add("count");
        params.add(Integer.toString(count));

        HttpRequest request = createGetRequest(true,
                getBaseUri() + "/store/v0/comment/reply/" + replyId,
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        WebQueryResult<StoreCommentListInfo> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        if (resultObj.mStatusCode != StoreHttpService.SC_OK) {
            return resultObj;
        }
        resultObj.mValue = new StoreCommentListInfo(jsonResult);
        return resultObj;
    }

    /**
     * Posts reply text under commentId. On success, the whole reply JSON is handed back for the
     * caller to read.
     */
    public WebQueryResult<JSONObject> commitReply(String commentId, String reply) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("comment_id");
        params.add(commentId);
        params.add("content");
        params.add(reply);

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/comment/book/recomment",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        WebQueryResult<JSONObject> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");

        // getString makes "msg" mandatory, so a reply without it throws even when status is
        // non-zero.
        resultObj.mStatusMessage = jsonResult.getString("msg");
        if (resultObj.mStatusCode != StoreHttpService.SC_OK) {
            return resultObj;
        }
        resultObj.mValue = jsonResult;
        return resultObj;
    }

    /**
     * Posts to like or unlike depending on the flag, with type fixed at "0" as in the favourite
     * calls. Only the status is returned, and any "msg" is not read.
     */
    public WebQueryResult<Void> setCommentLikeStation(String commentId, boolean like) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("object_id");
        params.add(commentId);
        params.add("type");
        params.add("0");

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/" + (like ? "like" : "unlike"),
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        WebQueryResult<Void> result = new WebQueryResult<>();
        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        result.mStatusCode = jsonResult.getInt("result");
        return result;
    }

    /**
     * Exchanges a source id through exchange_id and returns the "id" field when status is 0. A
     * status-0 reply without "id" throws.
     */
    public WebQueryResult<String> getServerBookId(String sourceId) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("source_id");
        params.add(sourceId);

        HttpRequest request = createGetRequest(true,
                getBaseUri() + "/store/v0/lib/exchange_id",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<String> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        resultObj.mValue = jsonResult.getString("id");
        return resultObj;
    }

    /**
     * Fetches the caller's own comment on a book.
     */
    public WebQueryResult<OwnerCommentItem> getOwnerComment(String book_id) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("book_id");
        params.add(book_id);

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/comment/get_book",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<OwnerCommentItem> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        if (resultObj.mStatusCode != 0) {
            return resultObj;
        }

        // mValue is filled only when "data" is present, so status 0 with a null value is a normal
        // outcome. getJSONObject still throws if "data" exists but is not an object.
        if (jsonResult.has("data")) {
            JSONObject dataObj = jsonResult.getJSONObject("data");
            resultObj.mValue = new OwnerCommentItem(dataObj);
        }

        return resultObj;
    }

    /**
     * Creates a book comment. star is sent as a decimal string under "rate", and the reply must
     * carry both "result" and "msg".
     */
    public WebQueryResult<Void> publishComment(String title, String comment, int star, String book_id) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("title");
        params.add(title);
        params.add("content");
        params.add(comment);
        params.add("book_id");
        params.add(book_id);
        params.add("rate");
        params.add(String.valueOf(star));

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/comment/book/create",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<Void> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        resultObj.mStatusMessage = jsonResult.getString("msg");
        return resultObj;
    }

    /**
     * Removes a comment by id and returns only the status.
     */
    public WebQueryResult<Void> deleteComment(String comment_id) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("comment_id");
        params.add(comment_id);

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/comment/remove",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<Void> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        return resultObj;
    }

    /**
     * Reports a comment. The caller's type is sent as a decimal string, and only the status is
     * returned.
     */
    public WebQueryResult<Void> reportComment(String comment_id, int type) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("comment_id");
        params.add(comment_id);
        params.add("type");
        params.add(String.valueOf(type));

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/comment/report",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");

        WebQueryResult<Void> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        return resultObj;
    }

    /**
     * Asks the like status for several comments in one request by joining their ids into a single
     * object_id. For example, ids 11, 12 and 13 are sent as "11,12,13". An empty list sends an
     * empty object_id.
     */
    public WebQueryResult<JSONArray> getCommentLikeInfo(List<StoreCommentItem> items) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (StoreCommentItem item : items) {
            builder.append(item.mCommentItemId);
            // A comma follows every item except one that is the same object as the last element,
            // which is checked by reference, not by equals.
            if (items.get(items.size() - 1) != item) {
                builder.append(",");
            }
        }

        List<String> params = new ArrayList<>();
        params.add("object_id");
        params.add(builder.toString());
        params.add("type");
        params.add("0");

        HttpRequest request = createPostRequest(true,
                getBaseUri() + "/discover/user/like/status",
                params.toArray(new String[0]));

        HttpResponse response = execute(request);

        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        WebQueryResult<JSONArray> resultObj = new WebQueryResult<>();
        resultObj.mStatusCode = jsonResult.getInt("result");
        if (resultObj.mStatusCode != StoreHttpService.SC_OK) {
            return resultObj;
        }
        // On success, the raw "data" array is returned for the caller to match against the ids.
        resultObj.mValue = jsonResult.getJSONArray("data");
        return resultObj;
    }

    /**
     * Reads a fixed channel and collects hot words, each with a title and a book_id.
     */
    public WebQueryResult<ArrayList<DkStoreAbsBookInfo>> getSearchHotWords() throws Exception {
        HttpRequest request = createGetRequest(true,
                getBaseUri() + "/hs/v4/channel/query/999"
        );

        HttpResponse response = execute(request);
        JSONObject jsonResult = getJsonContent(response, "UTF-8");
        WebQueryResult<ArrayList<DkStoreAbsBookInfo>> result = new WebQueryResult<>();
        result.mStatusCode = jsonResult.getInt("result");
        if (result.mStatusCode != StoreHttpService.SC_OK) {
            return result;
        }
        result.mValue = new ArrayList<DkStoreAbsBookInfo>();

        try {
            JSONArray jitems = jsonResult.getJSONArray("items");
            // The words sit at items[1].data.data, that is, the second entry of "items". Any error
            // along this path, or in an entry, is swallowed by the catch. The caller then gets
            // status 0 with the words added before the error, possibly none.
            JSONArray hot_words_array = jitems.getJSONObject(1).getJSONObject("data").getJSONArray("data");
            for (int index = 0; index < hot_words_array.length(); ++index) {
                DkStoreAbsBookInfo w = new DkStoreAbsBookInfo();
                JSONObject hotinfo = hot_words_array.getJSONObject(index);
                w.mTitle = hotinfo.getString("title");
                w.mBookUuid = hotinfo.getString("book_id");
                result.mValue.add(w);
            }
        } catch (Throwable r) {

        }

        return result;
    }

    /**
     * Posts to the VIP user info path. "msg" is optional here and defaults to an empty string.
     */
    public WebQueryResult<UserVipStatus> getUserVipStatus() throws Exception {
        HttpRequest request = createPostRequest(
                true, getBaseUri() + "/store/v0/vip/user/info");
        HttpResponse response = execute(request);
        JSONObject jresult = getJsonContent(response, "UTF-8");
        WebQueryResult<UserVipStatus> result = new WebQueryResult<>();
        result.mStatusCode = jresult.getInt("result");
        result.mStatusMessage = jresult.optString("msg", "");
        if (result.mStatusCode != StoreHttpService.SC_OK) {
            return result;
        }
        JSONArray array = jresult.optJSONArray("data");
        // UserVipStatus is built from the first object in "data". It gets null when data is
        // missing or its first entry is not an object, and the value is still set with status 0.
        JSONObject status = array == null ? null : array.optJSONObject(0);
        result.mValue = new UserVipStatus(status);
        return result;
    }

    /**
     * Keeps only entries that are objects and pass StoreBookDetail.isValid, in array order. A
     * missing "items" array raises JSONException, which is caught here, so an empty list is
     * returned. A JSONException partway through keeps the entries added so far.
     */
    private List<StoreBookDetail> createStoreBookInfosFromJson(JSONObject jsonResult) {
        List<StoreBookDetail> infos = new LinkedList<>();
        try {
            JSONArray array = jsonResult.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null)
                    continue;
                StoreBookDetail detail = new StoreBookDetail();
                detail.parseJSONObject(object);
                if (detail.isValid())
                    infos.add(detail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Flattens two levels: the reply's "items" holds sections, and each section's own "items"
     * holds books. Valid BookBaseInfo entries from all sections are joined in order; for example,
     * sections with 2 and 3 valid books give a list of 5. Missing, empty or non-object levels are
     * skipped instead of throwing.
     */
    private List<BookBaseInfo> createSimilarBookInfosFromJson(JSONObject jsonContent) {
        List<BookBaseInfo> infos = new LinkedList<>();

        JSONArray array = jsonContent.optJSONArray("items");
        if (array == null
                || array.length() == 0) {
            return infos;
        }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject partObject = array.optJSONObject(i);
            if (partObject == null)
                continue;
            JSONArray partArray = partObject.optJSONArray("items");
            if (partArray == null
                    || partArray.length() == 0)
                continue;

            for (int j = 0; j < partArray.length(); j++) {
                JSONObject object = partArray.optJSONObject(j);
                if (object == null)
                    continue;
                BookBaseInfo info = new BookBaseInfo();
                info.parseJSONObject(object);
                if (info.isValid()) {
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    /**
     * BOOK_KEY names the object that getBookDetailString returns, and AUTHOR_INTRO_KEY names the
     * field that getAuthorInfo reads first.
     */
    public static final String BOOK_KEY = "book";
    public static final String AUTHOR_INTRO_KEY = "intro";

    public static final String BOOK_ID_KEY = "book_id";
    public static final String FICTION_ID_KEY = "fiction_id";
    public static final String BOOK_TITLE_KEY = "title";

    /**
     * The MMKV instance id and key under which getStoreBookInfos saves the raw channel reply for
     * getStoreBookInfosCache to parse.
     */
    private static final String STORE_BOOK_INFO_HTTP_CACHE = "store_book_info_http_cache";
    private static final String STORE_BOOK_INFO_HTTP_CACHE_KEY = "store_book_info_http_cache_key";
}
