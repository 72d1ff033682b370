/*
 * Wraps the store's payment endpoints: requesting a WeChat Pay QR code for a coin recharge,
 * querying and confirming that order's state, reading a title's chapter list with its discount
 * data, creating prepurchase orders and sending the follow-up payment request the server returns.
 * Each method builds its URL from DkServerUriConfig's base URI, runs the request through the
 * inherited DkWebService helpers and maps the JSON reply into a pojo or enum. Some outputs feed
 * other calls. The trade number from getWechatPayQrCode is the input to queryPaymentState and
 * verifyOrderPayment. A prepurchase NextRequest's url and params have the shape doPayment takes.
 * The only shared state is the constant support-type list.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;
import com.evlerio.reader.ui.personal.charge.pojo.PaymentQrInfoPojo;
import com.evlerio.reader.ui.personal.purchase.pojo.ChapterPojo;
import com.evlerio.reader.ui.personal.purchase.pojo.PrepurchasePojo;
import com.evlerio.reader.ui.personal.purchase.pojo.PurchaseOrderPojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentService extends DkWebService {

    /**
     * Sent with every prepurchase order as the comma-joined "support_type" value,
     * "COUPON,CHAPTER,BC".
     */
    private static final String[] sPrePurchaseSupportType = {"COUPON", "CHAPTER", "BC"};

    public PaymentService(WebSession session, Account credentials) {
        super(session, credentials);
    }

    /**
     * A non-zero "result" returns early with only the status code and message set and mValue left
     * null, so callers must check mStatusCode before reading the value.
     */
    public WebQueryResult<PaymentQrInfoPojo> getWechatPayQrCode(final int balance, @NonNull final String code, @Nullable final String transId, final String channel) throws Exception {
        String getQrCodeUrl = DkServerUriConfig.get().getBaseUri() + "/store/v0/payment/bc/recharge";
        HttpRequest getRq = createPostRequest(true, getQrCodeUrl,
                "payment_name", "WXPAY_QRCODE", "balance", balance + "",
                "code", code, "ch", channel);
        // trans_id is added after the fixed fields, and only when it is neither null nor empty.
        if (!TextUtils.isEmpty(transId)) {
            getRq.body().add(new NamedValue("trans_id", transId));
        }
        // "result" is required because getInt throws JSONException when it is absent; "msg" falls
        // back to an empty string through optString.
        JSONObject object = getJsonContent(execute(getRq));
        WebQueryResult<PaymentQrInfoPojo> result = new WebQueryResult<>();
        result.mStatusCode = object.getInt("result");
        result.mStatusMessage = object.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }
        PaymentQrInfoPojo baseInfoPojo = new PaymentQrInfoPojo();
        baseInfoPojo.mBookCoin = object.optInt("price");
        baseInfoPojo.mTransId = object.optString("trans_id");
        JSONObject data = object.getJSONObject("payment_envelope");
        PaymentQrInfoPojo.Envelop envelop = new PaymentQrInfoPojo.Envelop();
        envelop.mTimestamp = data.optLong("timestamp");
        envelop.mTradeNo = data.optString("out_trade_no");
        // The QR lifetime defaults to 7200 seconds (two hours) when the envelope carries no
        // duration.
        envelop.mTimeoutSec= data.optInt("duration", 7200);
        // getString makes code_url mandatory, so a success reply without it throws instead of
        // returning a result.
        envelop.QrCodeUrl = data.getString("code_url");
        baseInfoPojo.mEnvelop = envelop;
        result.mValue = baseInfoPojo;
        return result;
    }

    /**
     * Unlike getWechatPayQrCode, a non-zero result is thrown as an IOException carrying the server
     * message, so a failure never comes back as a value.
     */
    public PaymentState queryPaymentState(String outTradeNo) throws Exception {
        Uri.Builder uriBuilder = Uri.parse(
                DkServerUriConfig.get().getBaseUri() + "/store/v0/payment/wxpay_order_query")
                .buildUpon();
        // appendQueryParameter URL-encodes the trade number; the POST itself carries no body
        // fields.
        uriBuilder.appendQueryParameter("out_trade_no", outTradeNo);
        HttpRequest getRq = createPostRequest(true, uriBuilder.toString());
        JSONObject object = getJsonContent(execute(getRq));
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = object.getInt("result");
        result.mStatusMessage = object.optString("msg");
        if (result.mStatusCode != 0) {
            throw new IOException(result.mStatusMessage);
        }
        JSONObject data = object.getJSONObject("data");
        String trade_state = data.optString("trade_state");
        data.optString("trade_state_desc");
        // Any trade_state not matched below stays NOTPAY, including the empty string optString
        // gives for a missing field. For example, a reply of "USERPAYING" ends as NOTPAY.
        PaymentState paymentState = PaymentState.NOTPAY;
        switch (trade_state) {
            case "SUCCESS":
                paymentState = PaymentState.SUCCESS;
                break;
            case "REFUND":
                paymentState = PaymentState.REFUND;
                break;
            case "CLOSED":
                paymentState = PaymentState.CLOSED;
                break;
            case "PAYERROR":
                paymentState = PaymentState.PAYERROR;
                break;
        }
        return paymentState;
    }

    public String getAlipayQrCode() {
        return null;
    }

    /**
     * Reports the order back by posting its trade number as a JSON string in a single "query"
     * field, e.g. query={"out_trade_no":"123"}. Only the result code is read; the status message
     * is left unset.
     */
    public WebQueryResult<Void> verifyOrderPayment(String outTradeNo) throws Exception {
        JSONObject object = new JSONObject();
        object.put("out_trade_no", outTradeNo);
        String verifyUrl = DkServerUriConfig.get().getBaseUri() + "/store/v0/payment/wxpay_return";
        HttpRequest getRq = createPostRequest(true, verifyUrl, "query", object.toString());
        JSONObject content = getJsonContent(execute(getRq));
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = content.getInt("result");
        return result;
    }

    /**
     * Fiction and comic lookups share queryChapterInfo and differ only in the path segment.
     */
    public ChapterPojo queryFictionChapterInfo(String fictionId, String startId, int queryNumber) throws Exception {
        return queryChapterInfo("fiction", fictionId, startId, queryNumber);
    }

    public ChapterPojo queryComicChapterInfo(String comicId, String startId, int queryNumber) throws Exception {
        return queryChapterInfo("comic", comicId, startId, queryNumber);
    }

    /**
     * Fetches up to queryNumber table-of-contents entries starting at startId, with discount=1 in
     * the query. A non-zero result returns a ChapterPojo with only mCode set and mItem null.
     */
    private ChapterPojo queryChapterInfo(String contentType, String contentId, String startId, int queryNumber) throws Exception {
        String queryUrl = DkServerUriConfig.get().getBaseUri() + "/store/v0/" + contentType + "/detail/" + contentId;
        HttpRequest getRq = createGetRequest(false, queryUrl, "start", startId, "count", queryNumber + "", "discount", "1");
        JSONObject content = getJsonContent(execute(getRq));
        ChapterPojo chapterPojo = new ChapterPojo();
        chapterPojo.mCode = content.getInt("result");
        if (chapterPojo.mCode != 0) {
            return chapterPojo;
        }
        JSONObject data = content.getJSONObject("item");
        ChapterPojo.Item item = new ChapterPojo.Item();
        item.mTitle = data.optString("title");
        item.mTotalChapterCount = data.optInt("chapter_count");
        item.mLatestChapterId = data.optInt("latest_id");
        // has_ad is an integer flag: only 1 gives true, and a missing field or any other value
        // gives false.
        item.mHasAd = data.optInt("has_ad", 0) == 1;
        JSONArray discount_chapters = data.optJSONArray("discount_chapters");
        // Keyed by chapter id for direct lookup per chapter. A later entry with the same id
        // replaces an earlier one. A missing array leaves the map empty rather than null.
        SparseArray<ChapterPojo.DiscountChapter> discountChapterSparseArray = new SparseArray<>();
        if (discount_chapters != null) {
            for (int i = 0; i < discount_chapters.length(); i++) {
                JSONObject discount_chapter = discount_chapters.getJSONObject(i);
                ChapterPojo.DiscountChapter dc = new ChapterPojo.DiscountChapter();
                dc.mCreateTimestamp = discount_chapter.optLong("created");
                dc.mExpiredTimestamp = discount_chapter.optLong("expired");
                dc.mDiscountPrice = discount_chapter.optInt("price");
                dc.mChapterId = discount_chapter.optInt("chapter_id");
                dc.mOriginPrice = discount_chapter.optInt("old_price");
                dc.mDiscount = discount_chapter.optInt("discount");
                discountChapterSparseArray.put(dc.mChapterId, dc);
            }
        }
        // Without a "discount" object the strategy stays null, so mDiscountStrategy needs a null
        // check even though mDiscountChapters is always set.
        JSONObject discount = data.optJSONObject("discount");
        ChapterPojo.DiscountStrategy ds = null;
        if (discount != null) {
            ds = new ChapterPojo.DiscountStrategy();
            ds.mMultiChaptersToDiscount = new SparseIntArray();
            ds.mExpiredTimestamp = discount.optLong("end");
            JSONArray strategy = discount.optJSONArray("strategy");
            if (strategy != null) {
               for (int i = 0; i < strategy.length(); i++) {
                   // Each strategy entry is a two-element array of [chapter count, percent]. For
                   // example, [[10, 90], [50, 80]] maps 10 to 90 and 50 to 80, and a repeated
                   // count keeps the last percent.
                   JSONArray chapter_count_to_discount = strategy.optJSONArray(i);
                   int count = chapter_count_to_discount.getInt(0);
                   int percent = chapter_count_to_discount.getInt(1);
                   ds.mMultiChaptersToDiscount.put(count, percent);
               }
            }
        }

        // Entries are kept in server order. The free, hidden and dummy flags default to false when
        // absent.
        JSONArray chapters = data.optJSONArray("toc");
        ArrayList<ChapterPojo.Toc> tocs = new ArrayList<>();
        for (int i = 0; i < chapters.length(); i++) {
            ChapterPojo.Toc toc = new ChapterPojo.Toc();
            JSONObject chapter = chapters.optJSONObject(i);
            toc.mTitle = chapter.optString("title");
            toc.mPrice = chapter.optInt("price");
            toc.mChapterId = chapter.optInt("chapter_id");
            toc.mWordCount = chapter.optInt("word_count");
            toc.isFree = chapter.optBoolean("free");
            toc.isHidden = chapter.optBoolean("hidden");
            toc.isDummy = chapter.optBoolean("dummy");
            tocs.add(toc);
        }
        item.mDiscountStrategy = ds;
        item.mDiscountChapters = discountChapterSparseArray;
        item.mTocs = tocs;
        chapterPojo.mItem = item;
        return chapterPojo;
    }

    /**
     * Book orders pass entire as -1 and no chapters, so neither field is sent.
     */
    public PrepurchasePojo createPrepurchaseBookOrder(String bookUuid, String channel) throws Exception {
        return createPrepurchaseOrder("book_id", bookUuid, channel, -1, null);
    }

    /**
     * entire is sent as 1 or 0. The chapter ids are joined with commas, e.g. ["12","13"] becomes
     * chapter_id=12,13.
     */
    public PrepurchasePojo createPrepurchaseFictionOrder(String bookUuid, String channel, boolean entire, List<String> purchaseChapters) throws Exception {
        return createPrepurchaseOrder("fiction_id", bookUuid, channel, entire ? 1 : 0, purchaseChapters);
    }

    public PrepurchasePojo createPrepurchaseComicOrder(String bookUuid, String channel, boolean entire, List<String> purchaseChapters) throws Exception {
        return createPrepurchaseOrder("comic_id", bookUuid, channel, entire ? 1 : 0, purchaseChapters);
    }

    /**
     * Builds a flat list in which each name is followed by its value, the same pairing the other
     * createPostRequest calls use, then posts it to the prepurchase endpoint.
     */
    private PrepurchasePojo createPrepurchaseOrder(String objId, String bookUuid, String channel, int entire, List<String> purchaseChapters) throws Exception {
        ArrayList<String> target = new ArrayList<>();
        target.add(objId);
        target.add(bookUuid);

        target.add("support_type");
        target.add(TextUtils.join(",", sPrePurchaseSupportType));

        target.add("sandbox");
        // sandbox is 0 against the online server and 1 against any other.
        target.add(String.valueOf(DkServerUriConfig.get().isOnlineServer() ? 0 : 1));
        if (!TextUtils.isEmpty(channel)) {
            target.add("ch");
            target.add(channel);
        }
        // A negative entire leaves the field out.
        if (entire >= 0) {
            target.add("entire");
            target.add(entire + "");
        }
        // A null or empty chapter list leaves chapter_id out.
        if (purchaseChapters != null && !purchaseChapters.isEmpty()) {
            target.add("chapter_id");
            target.add(TextUtils.join(",", purchaseChapters));
        }
        target.add("allow_discount");
        target.add("1");

        String payUrl = DkServerUriConfig.get().getBaseUri() + "/store/v0/payment/trans/prepurchase";
        HttpRequest getRq = createPostRequest(true, payUrl, target.toArray(new String[0]));
        JSONObject data = getJsonContent(execute(getRq));

        PrepurchasePojo result = new PrepurchasePojo();
        result.mStatusCode = data.getInt("result");
        // Here getString makes "msg" mandatory, unlike the optString reads in the QR methods.
        result.mStatusMessage = data.getString("msg");

        // mPaid and mData stay null when their arrays are absent. So null means the field was not
        // sent, while an empty list means it was sent empty.
        if (data.has("paid")) {
            result.mPaid = new ArrayList<>();
            JSONArray paid = data.getJSONArray("paid");
            for (int i = 0; i < paid.length(); i++) {
                result.mPaid.add(paid.getString(i));
            }
        }
        JSONArray array = data.optJSONArray("data");
        if (array != null) {
            result.mData = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject chapterObj = array.optJSONObject(i);
                PrepurchasePojo.Data chapterData = new PrepurchasePojo.Data();
                chapterData.mAward = chapterObj.optInt("award", 0);
                chapterData.mTotal = chapterObj.getInt("total");
                // The balance is derived as total minus award. For example, total 100 with award
                // 30 gives 70; because award defaults to 0, a reply without it gives balance equal
                // to total.
                chapterData.mBalance = chapterData.mTotal - chapterData.mAward;
                chapterData.mCost = chapterObj.getInt("cost");
                chapterData.mConsumeType = chapterObj.optString("consume_type");
                // The follow-up request comes either nested under get_trans_id or as top-level url
                // and params. The nested form wins when both are present; with neither,
                // mNextRequest stays null.
                if (chapterObj.has("get_trans_id")) {
                    JSONObject next = chapterObj.getJSONObject("get_trans_id");
                    chapterData.mNextRequest = new PrepurchasePojo.NextRequest();
                    chapterData.mNextRequest.mUrl = next.getString("url");
                    chapterData.mNextRequest.mParams = next.getString("params");
                } else if (chapterObj.has("url") && chapterObj.has("params")){
                    chapterData.mNextRequest = new PrepurchasePojo.NextRequest();
                    chapterData.mNextRequest.mUrl = chapterObj.getString("url");
                    chapterData.mNextRequest.mParams = chapterObj.getString("params");
                }
                result.mData.add(chapterData);
            }
        }
        return result;
    }

    /**
     * Sends a server-supplied follow-up request. params is a JSON object whose keys and values are
     * flattened into name/value pairs, in the JSONObject's key order, and posted to the base URI
     * plus path. "msg" is mandatory, while trans_id becomes empty when missing.
     */
    public PurchaseOrderPojo doPayment(String path, String params) throws Exception {
        JSONObject paramsJSON = new JSONObject(params);
        ArrayList<String> target = new ArrayList<>();
        Iterator<String> keys = paramsJSON.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.add(key);
            target.add(paramsJSON.getString(key));
        }
        String payUrl = DkServerUriConfig.get().getBaseUri() + path;
        HttpRequest getRq = createPostRequest(true, payUrl, target.toArray(new String[0]));
        JSONObject object = getJsonContent(execute(getRq));
        PurchaseOrderPojo result = new PurchaseOrderPojo();
        result.mStatusCode = object.getInt("result");
        result.mStatusMessage = object.getString("msg");
        result.mTransId = object.optString("trans_id");
        return result;
    }

    /**
     * States queryPaymentState can return; NOTPAY also covers every unrecognised trade_state.
     */
    public enum PaymentState {
        NOTPAY,
        CLOSED,
        SUCCESS,
        PAYERROR,
        REFUND,
    }
}
