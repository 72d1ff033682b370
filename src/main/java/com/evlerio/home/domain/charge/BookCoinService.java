/*
 * Fetches book-coin data from three store endpoints with POST requests and turns each JSON reply
 * into result objects: the recharge options, one page of coin records, and the balance with its
 * awards. Every public method follows the same order. It sends the request, copies "result" and
 * "msg" into the status fields, and returns early on a non-zero status with mValue left unset.
 * Only then does it parse "data". Lists are built by parseJsonArray, which drives a JsonConvert
 * through two steps: pull an element out of the array, then map it to a value.
 */
package com.evlerio.home.domain.charge;

import androidx.annotation.NonNull;

import com.evlerio.home.common.EndlessWebQueryResult;
import com.evlerio.home.domain.charge.detail.BookCoinDetail;
import com.evlerio.home.domain.charge.pojo.BookCoinRechargeInfoPojo;
import com.evlerio.home.domain.charge.pojo.BookCoinRecordPojo;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCoinService extends DkUserWebService {

    public BookCoinService(WebSession webSession, @NonNull LoginAccountInfo loginAccountInfo) {
        super(webSession, loginAccountInfo);
    }

    /**
     * Each recharge entry falls back to an empty code and to zero fee and reward when those fields
     * are absent.
     */
    public WebQueryResult<List<BookCoinRechargeInfoPojo>> getBookCoinChargeList() throws Exception {
        JSONObject jsonObject = getJsonContent(execute(createPostRequest(true,
                getBaseUri() + "/store/v0/payment/bc/recharge_list")));
        WebQueryResult<List<BookCoinRechargeInfoPojo>> result = new WebQueryResult<>();
        result.mStatusCode = jsonObject.getInt("result");
        result.mStatusMessage = jsonObject.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONArray array = jsonObject.getJSONArray("data");
        if (array == null) {
            return result;
        }
        result.mValue = parseJsonArray(array,
                new JsonConvert<BookCoinRechargeInfoPojo, JSONObject>() {
                    @Override
                    public JSONObject translate(JSONArray array, int index) throws JSONException {
                        return array.getJSONObject(index);
                    }

                    @Override
                    public BookCoinRechargeInfoPojo map(JSONObject data) throws JSONException {
                        BookCoinRechargeInfoPojo infoPojo = new BookCoinRechargeInfoPojo();
                        infoPojo.mCode = data.optString("code");
                        infoPojo.mFee = data.optInt("fee");
                        infoPojo.mReward = data.optInt("reward");
                        return infoPojo;
                    }
                });

        return result;
    }


    /**
     * Sends t and count as string form parameters. hasMore is read before the status check, so it
     * is set even on failure. Only a "more" value of 1 means true, and a missing field reads as
     * false.
     */
    public EndlessWebQueryResult<List<BookCoinRecordPojo>> getBookCoinBill(long t, int count) throws Exception {
        JSONObject jsonObject = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/store/v0/payment/bc/list",
                "t", "" + t,
                "count", "" + count)));
        EndlessWebQueryResult<List<BookCoinRecordPojo>> result = new EndlessWebQueryResult<>();
        result.mStatusCode = jsonObject.getInt("result");
        result.mStatusMessage = jsonObject.optString("msg");
        result.hasMore = jsonObject.optInt("more") == 1;
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONArray array = jsonObject.getJSONArray("data");
        if (array == null) {
            return result;
        }
        result.mValue = parseJsonArray(array,
                new JsonConvert<BookCoinRecordPojo, JSONObject>() {
                    @Override
                    public JSONObject translate(JSONArray array, int index) throws JSONException {
                        return array.getJSONObject(index);
                    }

                    @Override
                    public BookCoinRecordPojo map(JSONObject data) throws JSONException {
                        BookCoinRecordPojo infoPojo = new BookCoinRecordPojo();
                        // A missing type becomes -1 rather than 0, so an absent type differs from
                        // a type of 0; the other fields fall back to 0 or an empty string.
                        infoPojo.mType = data.optInt("type", -1);
                        infoPojo.mTimestamp = data.optLong("timestamp");
                        infoPojo.mChapters = data.optString("chapters");
                        infoPojo.mDiff = data.optInt("diff");
                        infoPojo.mDesc = data.optString("desc");
                        infoPojo.mLeft = data.optInt("left");
                        infoPojo.mTransId = data.optLong("trans_id");
                        infoPojo.mAward = data.optInt("award");
                        infoPojo.mValue = data.optInt("value");
                        // title and id may arrive either as a JSON array or as a single value, and
                        // both become a String[]. For example ["A","B"] gives {"A","B"}, "A" gives
                        // {"A"}, and a missing field gives {""}.
                        if (isJsonArray(data, "title")) {
                            infoPojo.mTitles = parseJsonArray(data.optJSONArray("title"), new MultiStringConvert()).toArray(new String[0]);
                        } else {
                            infoPojo.mTitles = new String[]{data.optString("title")};
                        }
                        if (isJsonArray(data, "id")) {
                            infoPojo.mIds = parseJsonArray(data.optJSONArray("id"), new MultiStringConvert()).toArray(new String[0]);
                        } else {
                            infoPojo.mIds = new String[]{data.optString("id")};
                        }
                        return infoPojo;
                    }
                });

        return result;
    }

    /**
     * The request always sends sandbox=0. With a zero status but no "data" object, the result has
     * status 0 and a null mValue, so callers must check mValue as well as the status.
     */
    public WebQueryResult<BookCoinDetail> getBookCoinDetail() throws Exception {
        JSONObject jsonObject = getJsonContent(execute(createPostRequest(true,
                getBaseUri() + "/store/v0/award/coin/list",
                "sandbox", "0")));
        WebQueryResult<BookCoinDetail> result = new WebQueryResult<>();
        result.mStatusCode = jsonObject.getInt("result");
        result.mStatusMessage = jsonObject.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONObject data = jsonObject.optJSONObject("data");
        if (data == null) {
            return result;
        }
        BookCoinDetail detail = new BookCoinDetail();

        detail.mBalance = data.optInt("balance");
        JSONArray awards = data.optJSONArray("award");
        // A missing "award" array parses as an empty JSONArray, so mAwards is an empty list, not
        // null, whenever a detail is returned.
        detail.mAwards = parseJsonArray(awards != null ? awards : new JSONArray(), new JsonConvert<BookCoinDetail.Award, JSONObject>() {
            @Override
            public JSONObject translate(JSONArray array, int index) throws JSONException {
                return array.getJSONObject(index);
            }

            @Override
            public BookCoinDetail.Award map(JSONObject object) throws JSONException {
                BookCoinDetail.Award award = new BookCoinDetail.Award();
                award.mDelay = object.optInt("delay");
                award.mCountDown = object.optInt("countdown");
                award.mExpire = object.optString("expire");
                award.mCoin = object.optInt("coin");
                return award;
            }
        });
        result.mValue = detail;
        return result;
    }

    /**
     * optJSONArray yields null for a missing key or a non-array value, so this is true only when
     * the field actually holds an array.
     */
    private static boolean isJsonArray(JSONObject jsonObject, String name) {
        return jsonObject.optJSONArray(name) != null;
    }

    /**
     * Calls translate and then map for each index in order, so the list keeps the array's length
     * and order. A JSONException from either step aborts the whole parse and propagates.
     */
    private <T, K> List<T> parseJsonArray(JSONArray array, JsonConvert<T, K> convert) throws JSONException {
        List<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(convert.map(convert.translate(array, i)));
        }
        return list;
    }

    /**
     * translate extracts the raw element K at an index, and map turns it into the result type T.
     * The split lets parseJsonArray serve both object arrays and string arrays.
     */
    interface JsonConvert<T, K> {
        K translate(JSONArray array, int index) throws JSONException;

        T map(K data) throws JSONException;
    }

    /**
     * Reads each element with optString, which turns non-string elements into strings; map then
     * passes the string through unchanged.
     */
    private class MultiStringConvert implements JsonConvert<String, String> {

        @Override
        public String translate(JSONArray array, int index) throws JSONException {
            return array.optString(index);
        }

        @Override
        public String map(String data) throws JSONException {
            return data;
        }
    }
}
