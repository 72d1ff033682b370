/*
 * Wraps the store's channel, recommend, persistent-ad, discount and best-comment HTTP endpoints
 * for one session, account, channel and user type, and returns Gson-parsed models. Each loader
 * builds a URL from the server root, runs the request and decodes the UTF-8 JSON body. The shared
 * Gson resolves the abstract Data type by which id key each JSON object carries. Several URLs
 * carry a time-and-checksum pair from getCAndTString, and requests get the account's login cookie
 * when an account is given.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.store.BaseServerUriConfig;
import com.evlerio.reader.domain.store.CookieUtils;
import com.evlerio.reader.domain.store.EvleRioWebService;
import com.evlerio.reader.ui.store.book.data.Comment;
import com.evlerio.reader.ui.store.book.data.Result;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.AudioBook;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Channel;
import com.evlerio.reader.ui.store.data.cms.ComicBook;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.Fiction;
import com.evlerio.reader.ui.store.data.cms.Persistent;
import com.evlerio.reader.ui.store.data.cms.RecommendResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class StoreService extends EvleRioWebService {

    /**
     * Picks the concrete class by the first key present, checked in the order ad_id, audio_id,
     * comic_id, book_id, fiction_id, so an object with both audio_id and book_id becomes an
     * AudioBook; an object with none of these keys becomes null.
     */
    class DataDeserializer implements JsonDeserializer<Data> {

        @Override
        public Data deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject dataObj = json.getAsJsonObject();
            if (dataObj.has("ad_id")) {
                JsonElement advDataObj = dataObj.get("data");
                if (advDataObj != null && !advDataObj.isJsonNull() && advDataObj.isJsonObject()) {
                    JsonObject jsonObject = advDataObj.getAsJsonObject();
                    // Example: {"ad_id":7,"data":{"id":1}} becomes
                    // {"ad_id":7,"data":{"data":[{"id":1}]}}; an empty object, or one that already
                    // holds "data", is left as it is.
                    if (!jsonObject.isJsonNull() && jsonObject.size() != 0 && !jsonObject.has("data")) {
                        dataObj.remove("data");
                        JsonObject datasObject = new JsonObject();
                        JsonArray datasArray = new JsonArray();
                        datasArray.add(jsonObject);
                        datasObject.add("data", datasArray);
                        dataObj.add("data", datasObject);
                    }
                }
                // json and dataObj are the same tree, so the rewritten form is what gets parsed;
                // the adapter is registered for Data.class only, so parsing a subclass here does
                // not re-enter this method at the top level.
                return mGson.fromJson(json, Advertisement.class);
            } else if (dataObj.has("audio_id")) {
                return mGson.fromJson(json, AudioBook.class);
            } else if (dataObj.has("comic_id")) {
                return mGson.fromJson(json, ComicBook.class);
            } else if (dataObj.has("book_id")) {
                return mGson.fromJson(json, Book.class);
            } else if (dataObj.has("fiction_id")) {
                return mGson.fromJson(json, Fiction.class);
            }else{
                return null;
            }
        }
    }

    protected Gson mGson = new GsonBuilder().registerTypeAdapter(Data.class, new DataDeserializer()).create();
    private final BaseAccount mAccount;
    private final int mChannelId;
    protected final int mUserType;
    private final String mBaseUrl;

    public StoreService(WebSession session, BaseAccount account, int channelId, int userType) {
        super(session);
        mAccount = account;
        mChannelId = channelId;
        mUserType = userType;
        // Built once from the server root and channel id; the head and tail URLs differ only by
        // their fetch_pos query.
        mBaseUrl = BaseServerUriConfig.get().getWebRootUrl() + "/hs/v4/channel/query/" + channelId;
    }

    public Channel loadChannelHead() throws Exception {
        return loadChannel(getHeadUrl());
    }

    public Channel loadChannelTail() throws Exception {
        return loadChannel(getTailUrl());
    }

    /**
     * The url is a path appended to the server root; user type 1 adds rec_type with a leading '&',
     * so that path is expected to carry a query string already. start, count and user_type are
     * passed as request parameters.
     */
    public RecommendResponse loadRecommend(String url, int start, int count) throws Exception {
        url = BaseServerUriConfig.get().getWebRootUrl() + url;
        String result;
        if (mUserType == 1) {
            url = url + "&rec_type=book_rec";
        }
        HttpRequest request = createGetRequest(true, url,
                "start", String.valueOf(start),
                "count", String.valueOf(count),
                "user_type", String.valueOf(mUserType));
        result = getStringContent(execute(request), "UTF-8");
        return mGson.fromJson(result, RecommendResponse.class);
    }

    public Persistent loadRecommendAds(int start, int count) throws Exception {
        String url = BaseServerUriConfig.get().getWebRootUrl() +
                "/store/v0/ad/persistent" +
                "?start=" + start +
                "&count=" + count +
                "&type=" + (mUserType > 1 ? 4 : 3) +
                "&gender=" + getGender() +
                "&" + getCAndTString() +
                "&user_type=" + mUserType +
                "&withid=1";

        HttpRequest request = createGetRequest(true, url);
        String result = getStringContent(execute(request), "UTF-8");
        return mGson.fromJson(result, Persistent.class);
    }

    /**
     * Maps user type 3 to 1 and 4 to 2; every other type, such as 1 or 2, gives 0.
     */
    private int getGender() {
        int gender;
        switch (mUserType - 2) {
            case 1:
                gender = 1;
                break;
            case 2:
                gender = 2;
                break;
            default:
                gender = 0;
                break;
        }
        return gender;
    }

    /**
     * Returns the body as text so the caller can cache it unparsed. "result" must be present
     * (getInt throws otherwise), "msg" is optional, and mValue is set only when the status is 0.
     */
    public WebQueryResult<String> loadChannelHeadRaw(String url) throws Exception {
        HttpRequest request = createGetRequest(true, url);
        String result = getStringContent(execute(request), "UTF-8");
        JSONObject rsp = new JSONObject(result);
        WebQueryResult<String> wqr = new WebQueryResult<>();
        wqr.mStatusCode = rsp.getInt("result");
        wqr.mStatusMessage = rsp.optString("msg");
        if (wqr.mStatusCode != 0) {
            return wqr;
        }
        wqr.mValue = result;
        return wqr;
    }

    public Channel loadChannel(String url) throws Exception {
        HttpRequest request = createGetRequest(true, url);
        String result = getStringContent(execute(request), "UTF-8");
        return mGson.fromJson(result, Channel.class);
    }

    /**
     * t is the current time in seconds, and c is a rolling hash, base 131 and mod 65536, over the
     * characters of deviceId + "&" + t. Since c stays below 65536, c * 131 fits in an int.
     * Example: for "ab", c = 97, then (97 * 131 + 98) % 65536 = 12805.
     */
    protected String getCAndTString() {
        long t = System.currentTimeMillis() / 1000;
        String s = BaseEnv.get().getDeviceId() + "&" + t;
        char[] cs = s.toCharArray();
        int c = 0;
        for (int i = 0; i < cs.length; i++) {
            c = (c * 131 + cs[i]) % 65536;
        }
        return "_t=" + t + "&_c=" + c;
    }

    /**
     * A POST with no body parameters; the TypeToken keeps the generic Result<Book> type for Gson.
     */
    public Result<Book> loadBookDiscount() throws Exception {
        String url = getBookDiscountUrl();
        HttpRequest request = createPostRequest(true, url);
        String result = getStringContent(execute(request), "UTF-8");
        Type type = new TypeToken<Result<Book>>() {
        }.getType();
        return mGson.fromJson(result, type);
    }

    public String getBookDiscountUrl() {
        return BaseServerUriConfig.get().getWebRootUrl() +
                "/discover/user/fav/promotion?"
                + getCAndTString();
    }

    public Result<Comment> loadHighComment() throws Exception {
        String url = getHighCommentUrl();
        HttpRequest request = createGetRequest(true, url);
        String result = getStringContent(execute(request), "UTF-8");
        Type type = new TypeToken<Result<Comment>>() {
        }.getType();
        return mGson.fromJson(result, type);
    }

    /**
     * Sends user_type=1 whatever mUserType is.
     */
    public String getHighCommentUrl() {
        return BaseServerUriConfig.get().getWebRootUrl() +
                "/rock/book/comment/best_comment?" +
                getCAndTString() +
                "&user_type=1" +
                "&withid=1";
    }

    public String getHeadUrl() {
        return mBaseUrl + "?fetch_pos=head";
    }

    private String getTailUrl() {
        return mBaseUrl + "?fetch_pos=tail";
    }

    @Override
    protected void patchUserInfo(HttpRequest request) throws Exception {
        if (mAccount != null) {
            addHeader(request, "Cookie", concatCookiePatch(mAccount.getLoginCookie()));
        }
    }

    @Override
    protected String getCookies() throws Exception {
        return CookieUtils.generateCookie();
    }
}
