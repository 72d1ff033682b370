package com.evlerio.reader.domain.store;

import android.text.TextUtils;
import android.util.Pair;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager;
import com.evlerio.reader.ui.personal.PersonalCenterEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the personal-centre endpoints: the user's read books and wishes, balances, coupons,
 * events, and id lookups. Replies carry "result" (0 = success) and "msg".
 */
public class DkPersonalCenterService extends DkWebService {

    public DkPersonalCenterService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    private String getBaseUri() {
        return DkServerUriConfig.get().getBaseUri();
    }

    private JSONObject post(String path, String... params) throws Exception {
        return getJsonContent(execute(createPostRequest(true, getBaseUri() + path, params)));
    }

    private JSONObject get(String path, String... params) throws Exception {
        return getJsonContent(execute(createGetRequest(true, getBaseUri() + path, params)));
    }

    private static <T> WebQueryResult<T> status(JSONObject json) {
        WebQueryResult<T> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }

    private static String[] names(JSONObject item, String key) {
        String line = item.optString(key);
        return TextUtils.isEmpty(line) ? new String[0] : line.split("[\\n,]+");
    }

    /**
     * The store id of a book known by a source id (a link's query parameter).
     */
    public WebQueryResult<String> getBookSourceId(String sourceId) throws Exception {
        return getNewId(sourceId);
    }

    /**
     * Books the user read, newest first, read before the given time (seconds; 0 or less = now);
     * mStatusMessage tells whether more follow.
     */
    public WebQueryResult<DkUserReadBookManager.ReadBookInfo[]> getMyReadBooks(long before, int count) throws Exception {
        JSONObject json = post("/readstat/latest_books", "before", String.valueOf(before), "count", String.valueOf(count));
        WebQueryResult<DkUserReadBookManager.ReadBookInfo[]> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        // the same list the shelf's recent books read (RecentBookHttpService): under "data"
        JSONArray items = json.optJSONArray("data");
        List<DkUserReadBookManager.ReadBookInfo> books = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkUserReadBookManager.ReadBookInfo info = new DkUserReadBookManager.ReadBookInfo();
                info.mBookUuid = item.optString("book_id", item.optString("fiction_id"));
                info.mTitle = item.optString("title");
                info.mCoverUri = item.optString("cover");
                info.mAuthors = names(item, "authors");
                info.mSummary = item.optString("summary");
                info.mComment = item.optString("comment");
                info.mSource = item.optInt("source", 0);
                info.mSourceId = item.optString("source_id", "");
                info.mRate = item.optInt("rate");
                Calendar readTime = Calendar.getInstance();
                readTime.setTimeInMillis(item.optLong("read_time") * 1000L);
                info.mReadTime = readTime;
                books.add(info);
            }
        }
        result.mValue = books.toArray(new DkUserReadBookManager.ReadBookInfo[0]);
        result.mStatusMessage = String.valueOf(json.optBoolean("more", false));
        return result;
    }

    public WebQueryResult<Void> removeBook(String bookId) throws Exception {
        return status(post("/readstat/remove", "book_id", bookId));
    }

    /**
     * The user's favourites (wish list) in [fromIndex, toIndex).
     */
    public WebQueryResult<DkStoreBookInfo[]> getMyWishes(int fromIndex, int toIndex) throws Exception {
        JSONObject json = post("/discover/user/fav/list", "start", String.valueOf(fromIndex),
                "count", String.valueOf(Math.max(0, toIndex - fromIndex)));
        WebQueryResult<DkStoreBookInfo[]> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONArray items = json.optJSONArray("items");
        List<DkStoreBookInfo> books = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkStoreBookInfo info = new DkStoreBookInfo();
                info.mBookUuid = item.optString("book_id", item.optString("fiction_id", item.optString("comic_id")));
                info.mTitle = item.optString("title");
                info.mCoverUri = item.optString("cover");
                info.mAuthors = names(item, "authors");
                info.mSummary = item.optString("summary");
                info.mPrice = (int) Math.round(item.optDouble("price", 0) * 100);
                info.mNewPrice = (int) Math.round(item.optDouble("new_price", item.optDouble("price", 0)) * 100);
                books.add(info);
            }
        }
        result.mValue = books.toArray(new DkStoreBookInfo[0]);
        return result;
    }

    /**
     * The image url of the shelf header's background.
     */
    public WebQueryResult<String> getBookshelfHeaderBackground() throws Exception {
        JSONObject json = get("/store/v0/bookshelf/header");
        WebQueryResult<String> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json.optString("url");
        }
        return result;
    }

    /**
     * The result of preloading a pay page's url (its body as text).
     */
    public WebQueryResult<String> getPreloadUrl(String method, String url) throws Exception {
        WebQueryResult<String> result = new WebQueryResult<>();
        String content = "POST".equalsIgnoreCase(method)
                ? getStringContent(execute(createPostRequest(true, url)), "UTF-8")
                : getStringContent(execute(createGetRequest(true, url)), "UTF-8");
        result.mStatusCode = 0;
        result.mValue = content;
        return result;
    }

    /**
     * Balance split as (book coins, award coins), in cents.
     */
    public WebQueryResult<Pair<Integer, Integer>> getUserCashSpilt() throws Exception {
        JSONObject json = post("/store/v0/payment/balance");
        WebQueryResult<Pair<Integer, Integer>> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = new Pair<>(json.optInt("book_coin"), json.optInt("award_coin"));
        }
        return result;
    }

    /**
     * (whether the balance can be extended by a recharge, the balance in cents).
     */
    public WebQueryResult<Pair<Boolean, Integer>> getUserCash() throws Exception {
        JSONObject json = post("/store/v0/payment/balance");
        WebQueryResult<Pair<Boolean, Integer>> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = new Pair<>(json.optBoolean("can_recharge", true), json.optInt("book_coin") + json.optInt("award_coin"));
        }
        return result;
    }

    /**
     * Whether the user has recharge credit.
     */
    public WebQueryResult<Boolean> getRechargeState() throws Exception {
        JSONObject json = post("/store/v0/payment/recharge_state");
        WebQueryResult<Boolean> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json.optBoolean("data", false);
        }
        return result;
    }

    /**
     * The award coins the user holds (real assets), in cents.
     */
    public WebQueryResult<Integer> getRealAssets() throws Exception {
        JSONObject json = post("/store/v0/payment/balance");
        WebQueryResult<Integer> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json.optInt("award_coin");
        }
        return result;
    }

    /**
     * The number of the user's assets of the given types (e.g. 2 = coupons); status -1 = any.
     */
    public WebQueryResult<Integer> getUserAssets(int status, List<Integer> types) throws Exception {
        JSONObject json = post("/store/v0/user/assets", "status", String.valueOf(status), "types", TextUtils.join(",", types));
        WebQueryResult<Integer> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json.optInt("count");
        }
        return result;
    }

    public WebQueryResult<Integer> getBookCoupon() throws Exception {
        JSONObject json = post("/store/v0/coupon/count");
        WebQueryResult<Integer> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json.optInt("count");
        }
        return result;
    }

    public WebQueryResult<List<PersonalCenterEvent>> getPersonalCenterEvent() throws Exception {
        JSONObject json = get("/store/v0/user/events");
        WebQueryResult<List<PersonalCenterEvent>> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        List<PersonalCenterEvent> events = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    events.add(new PersonalCenterEvent(item.optString("desc"), item.optString("image"), item.optString("url")));
                }
            }
        }
        result.mValue = events;
        return result;
    }
}
