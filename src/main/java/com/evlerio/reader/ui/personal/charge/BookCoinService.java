/*
 * Calls the store's book-coin endpoints and turns their JSON replies into result objects. Each
 * method posts to a path under the server base URI, copies result and msg into the status fields,
 * and reads data as needed. Every method except redeemCoupon also sends sandbox, which is 0 on the
 * online server and 1 otherwise, and returns early when result is non-zero. Arrays go through
 * parseJsonArray with a JsonConvert that first pulls each element out and then maps it to a
 * record. getInt on result throws when the field is absent, so such a reply fails the call instead
 * of reading as success.
 */
package com.evlerio.reader.ui.personal.charge;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;
import com.evlerio.reader.ui.personal.charge.detail.BookCoinDetail;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRechargeInfoPojo;
import com.evlerio.reader.ui.personal.charge.pojo.BookCoinRecordPojo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCoinService extends DkWebService {

    public BookCoinService(WebSession session, Account authenticator) {
        super(session, authenticator);
    }

    /**
     * The recharge list takes no paging arguments, so the whole list arrives in one reply.
     */
    public WebQueryResult<List<BookCoinRechargeInfoPojo>> getBookCoinChargeList() throws Exception {
        JSONObject jsonContent = getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + "/store/v0/payment/bc/recharge_list"
                , "sandbox"
                , DkServerUriConfig.get().isOnlineServer() ? "0" : "1")));
        
        WebQueryResult<List<BookCoinRechargeInfoPojo>> result = new WebQueryResult<>();
        result.mStatusCode = jsonContent.getInt("result");
        result.mStatusMessage = jsonContent.optString("msg");

        if (result.mStatusCode != 0) {
            return result;
        }

        JSONArray jsonArray = jsonContent.getJSONArray("data");
        if (jsonArray == null) {
            return result;
        }
        // Each element must be an object. Missing fee or reward read as 0, and a missing code
        // reads as an empty string.
        result.mValue = parseJsonArray(jsonArray, new JsonConvert<BookCoinRechargeInfoPojo, JSONObject>() {

            @Override
            public JSONObject translate(JSONArray jsonArray, int index) throws JSONException {
                return jsonArray.getJSONObject(index);
            }

            @Override
            public BookCoinRechargeInfoPojo map(JSONObject jsonObject) throws JSONException {
                BookCoinRechargeInfoPojo pojo = new BookCoinRechargeInfoPojo();
                pojo.mCode = jsonObject.optString("code");
                pojo.mFee = jsonObject.optInt("fee");
                pojo.mReward = jsonObject.optInt("reward");
                return pojo;
            }
        });
        return result;
    }

    /**
     * Fetches one page of the coin bill, sending t and count as decimal strings. more == 1 sets
     * hasMore, which is read before the status check and so is set even on failure.
     */
    public EndlessWebQueryResult<List<BookCoinRecordPojo>> getBookCoinBill(long t, int count) throws Exception {
        JSONObject jsonContent = getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + "/store/v0/payment/bc/list"
                , "t", t + ""
                , "count", count + ""
                , "sandbox", DkServerUriConfig.get().isOnlineServer() ? "0" : "1")));
        EndlessWebQueryResult<List<BookCoinRecordPojo>> result = new EndlessWebQueryResult<>();
        result.mStatusCode = jsonContent.getInt("result");
        result.mStatusMessage = jsonContent.optString("msg");
        result.hasMore = jsonContent.optInt("more") == 1;
        if (result.mStatusCode != 0) {
            return result;
        }

        JSONArray jsonArray = jsonContent.getJSONArray("data");
        if (jsonArray == null) {
            return result;
        }
        result.mValue = parseJsonArray(jsonArray, new JsonConvert<BookCoinRecordPojo, JSONObject>() {

            @Override
            public JSONObject translate(JSONArray jsonArray, int index) throws JSONException {
                return jsonArray.getJSONObject(index);
            }

            @Override
            public BookCoinRecordPojo map(JSONObject jsonObject) throws JSONException {
                BookCoinRecordPojo recordPojo = new BookCoinRecordPojo();
                // A missing type reads as -1, while the other numbers default to 0.
                recordPojo.mType = jsonObject.optInt("type", -1);
                recordPojo.mTimestamp = jsonObject.optLong("timestamp");
                recordPojo.mChapters = jsonObject.optString("chapters");
                recordPojo.mDiff = jsonObject.optInt("diff");
                recordPojo.mDesc = jsonObject.optString("desc");
                recordPojo.mCoinLeft = jsonObject.optInt("coin_left");
                recordPojo.mAwardLeft = jsonObject.optInt("award_left");
                recordPojo.mTransId = jsonObject.optLong("trans_id");
                recordPojo.mCoin = jsonObject.optInt("coin");
                recordPojo.mAward = jsonObject.optInt("award");
                recordPojo.mValue = jsonObject.optInt("value");

                // title and id may each be an array or a single value, and the record always gets
                // a String array. For example, "title": "A" gives {"A"}, and ["A","B"] gives two
                // entries.
                if (isJsonArray(jsonObject, "title")) {
                    recordPojo.mTitles = parseJsonArray(jsonObject.optJSONArray("title"), new MultiStringConvert()).toArray(new String[0]);
                } else {
                    recordPojo.mTitles = new String[]{jsonObject.optString("title")};
                }

                if (isJsonArray(jsonObject, "id")) {
                    recordPojo.mIds = parseJsonArray(jsonObject.optJSONArray("id"), new MultiStringConvert()).toArray(new String[0]);
                } else {
                    recordPojo.mIds = new String[]{jsonObject.optString("id")};
                }

                return recordPojo;
            }
        });
        return result;
    }

    public WebQueryResult<BookCoinDetail> getBookCoinDetail() throws Exception {
        JSONObject jsonContent = getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + "/store/v0/award/coin/list"
                , "sandbox", DkServerUriConfig.get().isOnlineServer() ? "0" : "1")));
        WebQueryResult<BookCoinDetail> result = new WebQueryResult<>();
        result.mStatusCode = jsonContent.getInt("result");
        result.mStatusMessage = jsonContent.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }

        // When data is missing, the result carries the status and no value.
        JSONObject jsonObject = jsonContent.optJSONObject("data");
        if (jsonObject == null) {
            return result;
        }

        BookCoinDetail bookCoinDetail = new BookCoinDetail();
        bookCoinDetail.mBalance = jsonObject.optInt("balance");
        JSONArray awards = jsonObject.optJSONArray("award");
        // A missing award array becomes an empty list, so mAwards is set whenever data is present.
        bookCoinDetail.mAwards = parseJsonArray(awards != null ? awards : new JSONArray(), new JsonConvert<BookCoinDetail.Award, JSONObject>() {
            @Override
            public JSONObject translate(JSONArray jsonArray, int index) throws JSONException {
                return jsonArray.getJSONObject(index);
            }

            @Override
            public BookCoinDetail.Award map(JSONObject jsonObject) throws JSONException {
                BookCoinDetail.Award award = new BookCoinDetail.Award();
                award.mDelay = jsonObject.optInt("delay");
                award.mCountDown = jsonObject.optInt("countdown");
                award.mExpire = jsonObject.optString("expire");
                award.mCoin = jsonObject.optInt("coin");
                return award;
            }
        });
        result.mValue = bookCoinDetail;
        return result;
    }

    /**
     * Returns award_value, or 0 when it is absent, whatever the result is, so callers must check
     * mStatusCode.
     */
    public WebQueryResult<Integer> redeemCoupon(String code) throws Exception {
        JSONObject jsonObject = getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + "/store/v0/voucher/consume"
                , "code", code)));

        WebQueryResult<Integer> result = new WebQueryResult<>();
        result.mStatusCode = jsonObject.getInt("result");
        result.mStatusMessage = jsonObject.optString("msg");
        result.mValue = jsonObject.optInt("award_value", 0);
        return result;
    }

    /**
     * Converts in two steps: translate pulls element index out of the array as K, then map turns
     * that K into T.
     */
    interface JsonConvert<T, K> {
        T map(K k) throws JSONException;

        K translate(JSONArray jsonArray, int index) throws JSONException;
    }

    /**
     * Reads each element as a string, and map passes it through unchanged.
     */
    private class MultiStringConvert implements JsonConvert<String, String> {

        @Override
        public String map(String s) throws JSONException {
            return s;
        }

        @Override
        public String translate(JSONArray jsonArray, int index) throws JSONException {
            return jsonArray.optString(index);
        }
    }

    /**
     * True only when the key holds a JSON array. A plain value or a missing key gives false.
     */
    private static boolean isJsonArray(JSONObject jsonObject, String key) {
        return jsonObject.optJSONArray(key) != null;
    }

    /**
     * Keeps the array order and sizes the list up front. A JSONException from translate or map
     * aborts the whole parse.
     */
    private <T, K> List<T> parseJsonArray(JSONArray jsonArray, JsonConvert<T, K> jsonConvert) throws JSONException {
        ArrayList<T> bookInfoArrayList = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            K jsonObject = jsonConvert.translate(jsonArray, i);
            T bookInfo = jsonConvert.map(jsonObject);
            bookInfoArrayList.add(bookInfo);
        }
        return bookInfoArrayList;
    }
}
