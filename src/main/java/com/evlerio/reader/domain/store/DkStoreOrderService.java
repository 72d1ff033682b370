package com.evlerio.reader.domain.store;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.bookshelf.ReadingStatistics.TraceInfo;
import com.evlerio.reader.domain.bookshelf.SerialChapterLink;
import com.evlerio.reader.services.UserVipStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the store's order endpoints: pay pages, orders (books, serial and audio chapters,
 * gifts), certificates, purchased lists, coupons and VIP state. Replies carry "result" (0 =
 * success), which goes to mStatusCode; "msg" goes to mStatusMessage.
 */
public class DkStoreOrderService extends DkWebService {

    public DkStoreOrderService(WebSession session, Account account) {
        super(session, account);
    }

    public DkStoreOrderService(WebSession session, LoginAccountInfo loginAccountInfo) {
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

    private static String traceParam(TraceInfo trace) {
        return trace == null || trace.isEmpty() ? "" : trace.toJson().toString();
    }

    // --- chapter id lists in uris ---

    /**
     * Chapter ids as one uri fragment: "1,2,3" (each id uri-encoded).
     */
    public static String encodeChapterIds(String[] chapterIds) {
        StringBuilder builder = new StringBuilder();
        for (String id : chapterIds) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(Uri.encode(id));
        }
        return builder.toString();
    }

    public static String[] decodeChapterIds(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return new String[0];
        }
        String[] parts = encoded.split(",");
        List<String> ids = new ArrayList<>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                ids.add(Uri.decode(part));
            }
        }
        return ids.toArray(new String[0]);
    }

    // --- pay pages ---

    /**
     * The pay page of a whole book: the reply's JSON (its "ui" lists the page's parts).
     */
    public WebQueryResult<JSONObject> getPayUi(String bookUuid, int price) throws Exception {
        JSONObject json = post("/store/v0/payment/ui", "book_id", bookUuid, "price", String.valueOf(price));
        WebQueryResult<JSONObject> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json;
        }
        return result;
    }

    /**
     * The pay page of one serial chapter.
     */
    public WebQueryResult<JSONObject> getPayUi(String bookUuid, String chapterId, int chapterIndex, int price) throws Exception {
        JSONObject json = post("/store/v0/payment/ui", "book_id", bookUuid, "chapter_id", chapterId,
                "chapter_index", String.valueOf(chapterIndex), "price", String.valueOf(price));
        WebQueryResult<JSONObject> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = json;
        }
        return result;
    }

    // --- orders ---

    static DkStoreOrderInfo parseOrder(JSONObject json) {
        DkStoreOrderInfo info = new DkStoreOrderInfo();
        if (json == null) {
            return info;
        }
        info.mOrderUuid = json.optString("order_id");
        info.mBookUuid = json.optString("book_id");
        info.mPaymentMothodName = json.optString("payment_name");
        info.mOrderStatus = DkStoreOrderStatus.fromString(json.optString("status"));
        info.mPrice = json.optInt("price");
        info.mPaymentId = json.optString("payment_id");
        info.mPaymentEnvelop = json.optString("payment_envelop");
        info.mPaymentSenderSign = json.optString("payment_sign");
        info.mPaidBookUuids = strings(json.optJSONArray("paid"));
        info.mIllegalBookUuids = strings(json.optJSONArray("illegal"));
        info.mFreeBookUuids = strings(json.optJSONArray("free"));
        JSONArray books = json.optJSONArray("books");
        if (books != null) {
            List<DkStoreBookPrice> prices = new ArrayList<>();
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.optJSONObject(i);
                if (book == null) {
                    continue;
                }
                DkStoreBookPrice price = new DkStoreBookPrice();
                price.mBookUuid = book.optString("book_id");
                price.mBookTitle = book.optString("title");
                price.mPrice = book.optInt("price");
                price.mNewPrice = book.optInt("new_price", price.mPrice);
                prices.add(price);
            }
            info.mTransBooks = prices.toArray(new DkStoreBookPrice[0]);
        }
        JSONArray discounts = json.optJSONArray("discounts");
        if (discounts != null) {
            info.mDiscountName = new String[discounts.length()];
            info.mDiscountValue = new float[discounts.length()];
            for (int i = 0; i < discounts.length(); i++) {
                JSONObject d = discounts.optJSONObject(i);
                info.mDiscountName[i] = d == null ? "" : d.optString("name");
                info.mDiscountValue[i] = d == null ? 0 : (float) d.optDouble("value", 0);
            }
        }
        return info;
    }

    private static String[] strings(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    private WebQueryResult<DkStoreOrderInfo> orderReply(JSONObject json) {
        WebQueryResult<DkStoreOrderInfo> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = parseOrder(json.optJSONObject("order") != null ? json.optJSONObject("order") : json);
        }
        return result;
    }

    /**
     * Pays one serial chapter from the account balance (the auto-pay setting).
     */
    public WebQueryResult<DkStoreOrderInfo> autoPayForSerialChapter(String bookUuid, String chapterId, boolean chapterDiscount, TraceInfo trace) throws Exception {
        return orderReply(post("/store/v0/order/fiction/auto_pay", "book_id", bookUuid, "chapter_id", chapterId,
                "discount", chapterDiscount ? "1" : "0", "trace", traceParam(trace)));
    }

    /**
     * Pays one audio chapter from the account balance.
     */
    public WebQueryResult<DkStoreOrderInfo> autoPayForAudioChapter(String bookUuid, String chapterId, boolean isQingTing, TraceInfo trace) throws Exception {
        return orderReply(post("/store/v0/order/audio/auto_pay", "book_id", bookUuid, "chapter_id", chapterId,
                "source", isQingTing ? "qingting" : "store", "trace", traceParam(trace)));
    }

    /**
     * Orders a book as a gift, paid by the given method.
     */
    public WebQueryResult<DkStoreOrderInfo> createRedeemOrder(String paymentMethodName, String bookUuid) throws Exception {
        return orderReply(post("/store/v0/order/redeem/create", "payment_name", paymentMethodName, "book_id", bookUuid));
    }

    public WebQueryResult<Void> updateRedeemMessage(String linkUrl, String message) throws Exception {
        return status(post("/store/v0/order/redeem/message", "link", linkUrl, "words", message));
    }

    /**
     * A page of the gifts the user bought; mStatusMessage tells whether more follow.
     */
    public WebQueryResult<DkStoreRedeemFundInfo[]> listRedeemOrder(int start, int count, String since) throws Exception {
        List<String> params = new ArrayList<>();
        params.add("start");
        params.add(String.valueOf(start));
        params.add("count");
        params.add(String.valueOf(count));
        if (!TextUtils.isEmpty(since)) {
            params.add("since");
            params.add(since);
        }
        JSONObject json = post("/store/v0/order/redeem/list", params.toArray(new String[0]));
        WebQueryResult<DkStoreRedeemFundInfo[]> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONArray items = json.optJSONArray("items");
        List<DkStoreRedeemFundInfo> funds = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkStoreRedeemFundInfo fund = new DkStoreRedeemFundInfo();
                fund.mBookUuid = item.optString("book_id");
                fund.mBookTitle = item.optString("title");
                fund.mBookCover = item.optString("cover");
                fund.mAuthor = item.optString("authors");
                fund.mEditor = item.optString("editors");
                fund.mWords = item.optString("words");
                fund.mLinkUrl = item.optString("link");
                fund.mCreateTime = item.optLong("create_time");
                funds.add(fund);
            }
        }
        result.mValue = funds.toArray(new DkStoreRedeemFundInfo[0]);
        result.mStatusMessage = String.valueOf(json.optBoolean("more", false));
        return result;
    }

    public WebQueryResult<DkStoreRedeemBenefitInfo> getRedeemMessage(String bookUuid) throws Exception {
        JSONObject json = post("/store/v0/order/redeem/benefit", "book_id", bookUuid);
        WebQueryResult<DkStoreRedeemBenefitInfo> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONObject data = json.optJSONObject("data");
        DkStoreRedeemBenefitInfo info = new DkStoreRedeemBenefitInfo();
        if (data != null) {
            info.mBookUuid = data.optString("book_id", bookUuid);
            info.mLinkUrl = data.optString("link");
            info.mWords = data.optString("words");
            info.mReceiveTime = data.optLong("receive_time");
            info.mGiver.mUserId = data.optString("giver_id");
            info.mGiver.mNickName = data.optString("giver_nick");
        }
        result.mValue = info;
        return result;
    }

    // --- certificates and chapter links ---

    private static void fillCertification(DkStoreCertification cert, JSONObject json) {
        cert.mVersion = json.optInt("version");
        cert.mPart1 = json.optString("part1");
        cert.mPart2 = json.optString("part2");
        cert.mBookLimitedTime = json.optLong("limited_time");
        cert.mAllowFreeRead = json.optBoolean("allow_free_read", true);
    }

    /**
     * The reading certificate of a purchased book revision; the server refuses it for books the
     * user does not own.
     */
    public WebQueryResult<DkStoreCertification> certificate(String bookUuid, String revision) throws Exception {
        JSONObject json = post("/store/v0/order/certificate", "book_id", bookUuid, "revision", revision);
        WebQueryResult<DkStoreCertification> result = status(json);
        if (result.mStatusCode == 0) {
            DkStoreCertification cert = new DkStoreCertification();
            fillCertification(cert, json.optJSONObject("cert") == null ? json : json.optJSONObject("cert"));
            result.mValue = cert;
        }
        return result;
    }

    /**
     * A time-limited certificate (VIP or limited-free reading) of a book revision.
     */
    public WebQueryResult<DkLimitStoreCertification> timeCertificate(String bookUuid, String revision, String nonce) throws Exception {
        JSONObject json = post("/store/v0/order/time_certificate", "book_id", bookUuid, "revision", revision, "nonce", nonce);
        WebQueryResult<DkLimitStoreCertification> result = status(json);
        if (result.mStatusCode == 0) {
            JSONObject data = json.optJSONObject("cert") == null ? json : json.optJSONObject("cert");
            DkLimitStoreCertification cert = new DkLimitStoreCertification();
            fillCertification(cert, data);
            cert.mDrmType = data.optInt("drm_type");
            result.mValue = cert;
        }
        return result;
    }

    private static SerialChapterLink parseLink(JSONObject json) {
        SerialChapterLink link = new SerialChapterLink();
        link.httpUrl = json.optString("url");
        link.sha1 = json.optString("sha1");
        link.size = json.optLong("size");
        link.errorMsg = json.optString("msg");
        return link;
    }

    /**
     * Download links of purchased (or free) serial chapters, by chapter id.
     */
    public WebQueryResult<Map<String, SerialChapterLink>> getSerialChapterLinks(String bookUuid, String[] chapterIds) throws Exception {
        JSONObject json = post("/store/v0/order/fiction/links", "book_id", bookUuid, "chapter_ids", TextUtils.join(",", chapterIds));
        WebQueryResult<Map<String, SerialChapterLink>> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        Map<String, SerialChapterLink> links = new HashMap<>();
        JSONObject items = json.optJSONObject("items");
        if (items != null) {
            for (String id : chapterIds) {
                JSONObject item = items.optJSONObject(id);
                if (item != null) {
                    links.put(id, parseLink(item));
                }
            }
        }
        result.mValue = links;
        return result;
    }

    public WebQueryResult<SerialChapterLink> getSerialChapterLink(String bookUuid, String chapterId) throws Exception {
        WebQueryResult<Map<String, SerialChapterLink>> links = getSerialChapterLinks(bookUuid, new String[]{chapterId});
        WebQueryResult<SerialChapterLink> result = new WebQueryResult<>();
        result.mStatusCode = links.mStatusCode;
        result.mStatusMessage = links.mStatusMessage;
        if (links.mStatusCode == 0) {
            result.mValue = links.mValue.get(chapterId);
            if (result.mValue == null) {
                result.mStatusCode = 1004;
            }
        }
        return result;
    }

    // --- purchased lists ---

    private static void fillStoreBook(DkCloudStoreBookInfo info, JSONObject item) {
        info.mBookUuid = item.optString("book_id");
        info.mOrderUuid = item.optString("order_id", info.mBookUuid);
        info.mTitle = item.optString("title");
        info.mCoverUri = item.optString("cover");
        String authors = item.optString("authors");
        info.mAuthors = TextUtils.isEmpty(authors) ? new String[0] : authors.split("[\\n,]+");
        String editors = item.optString("editors");
        info.mEditors = TextUtils.isEmpty(editors) ? new String[0] : editors.split("[\\n,]+");
        info.mSummary = item.optString("summary");
        info.setPurchaseTimeInSeconds(item.optLong("purchase_time"));
        info.mUpdateTime = item.optLong("update_time", info.getPurchaseTimeInSeconds());
    }

    /**
     * The user's purchased books changed since the given time (seconds; 0 = all).
     */
    public WebQueryResult<DkCloudPurchasedBookInfo[]> listOrders(long since) throws Exception {
        JSONObject json = post("/store/v0/order/book/list", "since", String.valueOf(since));
        WebQueryResult<DkCloudPurchasedBookInfo[]> result = status(json);
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONArray items = json.optJSONArray("items");
        List<DkCloudPurchasedBookInfo> books = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkCloudPurchasedBookInfo info = new DkCloudPurchasedBookInfo();
                fillStoreBook(info, item);
                info.mType = DkStoreBookSourceType.fromValue(item.optInt("source_type"));
                info.mAd = item.optInt("has_ad", 0) == 1;
                books.add(info);
            }
        }
        result.mValue = books.toArray(new DkCloudPurchasedBookInfo[0]);
        return result;
    }

    public WebQueryResult<Void> hidePurchasedOrders(boolean hide, String... bookUuids) throws Exception {
        return status(post("/store/v0/order/book/" + (hide ? "hide" : "show"), "book_ids", TextUtils.join(",", bookUuids)));
    }

    private static DkCloudPurchasedFictionInfo parseFiction(JSONObject item) {
        DkCloudPurchasedFictionInfo info = new DkCloudPurchasedFictionInfo();
        fillStoreBook(info, item);
        if (TextUtils.isEmpty(info.mBookUuid)) {
            info.mBookUuid = item.optString("fiction_id");
        }
        info.mChapterCount = item.optInt("chapter_count");
        info.mFinish = item.optBoolean("finish");
        info.mLatest = item.optString("latest");
        info.mLatestId = item.optString("latest_id", "0");
        info.mIsHide = item.optBoolean("hidden");
        info.mPaidChapterIds = strings(item.optJSONArray("paid_chapters"));
        info.mEntirePaid = item.optBoolean("entire_paid");
        return info;
    }

    private List<DkCloudPurchasedFictionInfo> fictionList(JSONObject json) {
        List<DkCloudPurchasedFictionInfo> list = new LinkedList<>();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    list.add(parseFiction(item));
                }
            }
        }
        return list;
    }

    /**
     * The user's purchased serials changed since the given time (seconds; 0 = all).
     */
    public WebQueryResult<DkCloudPurchasedFictionInfo[]> listSerialOrders(long since) throws Exception {
        JSONObject json = post("/store/v0/order/fiction/list", "since", String.valueOf(since));
        WebQueryResult<DkCloudPurchasedFictionInfo[]> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = fictionList(json).toArray(new DkCloudPurchasedFictionInfo[0]);
        }
        return result;
    }

    public WebQueryResult<List<DkCloudPurchasedFictionInfo>> listHiddenFictionOrders(long since) throws Exception {
        JSONObject json = post("/store/v0/order/fiction/list", "since", String.valueOf(since), "hidden", "1");
        WebQueryResult<List<DkCloudPurchasedFictionInfo>> result = status(json);
        if (result.mStatusCode == 0) {
            List<DkCloudPurchasedFictionInfo> list = fictionList(json);
            for (DkCloudPurchasedFictionInfo info : list) {
                info.mIsHide = true;
            }
            result.mValue = list;
        }
        return result;
    }

    public WebQueryResult<DkCloudPurchasedFictionInfo> getSerialOrderInfo(String bookUuid) throws Exception {
        JSONObject json = post("/store/v0/order/fiction/info", "book_id", bookUuid);
        WebQueryResult<DkCloudPurchasedFictionInfo> result = status(json);
        if (result.mStatusCode == 0) {
            JSONObject item = json.optJSONObject("item");
            result.mValue = item == null ? null : parseFiction(item);
        }
        return result;
    }

    public WebQueryResult<Void> hideFictionOrders(boolean hide, String... bookUuids) throws Exception {
        return status(post("/store/v0/order/fiction/" + (hide ? "hide" : "show"), "book_ids", TextUtils.join(",", bookUuids)));
    }

    // --- coupons and privileges ---

    public WebQueryResult<DkStoreCouponInfo> getLatestCouponInfo() throws Exception {
        JSONObject json = post("/store/v0/coupon/latest");
        WebQueryResult<DkStoreCouponInfo> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = DkStoreCouponInfo.fromJson(json.optJSONObject("data"));
        }
        return result;
    }

    /**
     * The coupon that can be used now (the newest valid one).
     */
    public WebQueryResult<DkStoreCouponInfo> getValidateCouponInfo() throws Exception {
        JSONObject json = post("/store/v0/coupon/valid");
        WebQueryResult<DkStoreCouponInfo> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = DkStoreCouponInfo.fromJson(json.optJSONObject("data"));
        }
        return result;
    }

    public WebQueryResult<DkStoreCouponClaimInfo> getCouponsClaimList() throws Exception {
        JSONObject json = post("/store/v0/coupon/claim_list");
        WebQueryResult<DkStoreCouponClaimInfo> result = status(json);
        if (result.mStatusCode == 0) {
            result.mValue = DkStoreCouponClaimInfo.fromJson(json.optJSONObject("data"));
        }
        return result;
    }

    /**
     * The user's limited-free reading windows, as the reply's JSON.
     */
    public WebQueryResult<JSONObject> getUserLimitedTime() throws Exception {
        JSONObject json = post("/store/v0/vip/user/limited_free");
        WebQueryResult<JSONObject> result = status(json);
        if (result.mStatusCode == 0) {
            JSONObject data = json.optJSONObject("data");
            result.mValue = data == null ? new JSONObject() : data;
        }
        return result;
    }

    public WebQueryResult<UserVipStatus> getUserVipStatus() throws Exception {
        JSONObject json = post("/store/v0/vip/user/info");
        WebQueryResult<UserVipStatus> result = status(json);
        if (result.mStatusCode == 0) {
            JSONArray data = json.optJSONArray("data");
            result.mValue = new UserVipStatus(data == null ? null : data.optJSONObject(0));
        }
        return result;
    }
}
