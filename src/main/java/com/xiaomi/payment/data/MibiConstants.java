/*
 * Holds the constants the payment code shares: map and extra keys, server path fragments,
 * analytics keys and values, deduct result codes and entry identifiers. There is no behavior,
 * state or call order here. Every field is a public static final constant set from a literal, so
 * the Java compiler copies its value into each class that reads it; a changed value reaches those
 * readers only after they are recompiled too. Several keys reuse one string under different names,
 * so a single map or bundle holds only one value for each such string.
 */
package com.xiaomi.payment.data;

import com.norlatix.common.data.CommonConstants;

/**
 * Callers can reach inherited CommonConstants fields through this class name; a field declared
 * here with the same name as an inherited one would hide it rather than replace it.
 */
public class MibiConstants extends CommonConstants {
    /**
     * This id and the KEY_ENTRY_* ids further down all start with "mibi.", so they form one dotted
     * family, unlike the plain keys in this class.
     */
    public static final String ENTRY_ID_OCR = "mibi.ocr";
    /**
     * None of the keys with the "payment_" prefix repeats another key's string, whereas several
     * unprefixed keys below do (see KEY_APP_ID).
     */
    public static final String KEY_PAY_ORDER = "payment_pay_order";
    public static final String KEY_PAY_ORDER_QR_URL = "payment_pay_order_qr_url";
    /**
     * Unlike its neighbours, this key has no "payment_" prefix and is camelCase, so keep it as
     * written when adding similar keys.
     */
    public static final String KEY_DEDUCT_ORDER = "deductSignOrder";
    public static final String KEY_TASK_ID = "payment_taskId";
    public static final String KEY_HAS_CONFIRM_CHANNEL = "payment_has_confirm_channel";
    public static final String KEY_DENOMINATION_MIBI = "payment_denomination_mibi";
    public static final String KEY_DENOMINATION_MONEY = "payment_denomination_money";
    public static final String KEY_NOTIFY_TAG = "payment_notify_tag";
    public static final String KEY_PHONE_NUM = "payment_phone_num";
    public static final String KEY_ERROR = "payment_error";
    public static final String KEY_ERROR_DES = "payment_error_des";
    public static final String KEY_FINISH_RETURN = "payment_finish_return";
    /**
     * "mobileNo" is a different string from KEY_PHONE_NUM's "payment_phone_num", so a value stored
     * under one key is not found under the other.
     */
    public static final String KEY_MOBILE_NO = "mobileNo";
    public static final String KEY_CLASS = "payment_class";
    public static final String KEY_RECHARGE_METHOD = "payment_recharge_method";

    /**
     * This is "pay_type_chosen", while KEY_PAY_TYPE_CHOOSED further down is "payTypeChoosed";
     * despite the similar names, a value written under one cannot be read back with the other.
     */
    public static final String KEY_PAY_TYPE_CHOSEN = "pay_type_chosen";
    public static final String KEY_PAY_TYPE_RESULT = "pay_type_result";

    public static final String KEY_RESULT_ACTIVITY_LINK_ENTRY = "payment_result_activity_link_entry";

    public static final String KEY_BILL_ITEM = "bill_item";
    public static final String KEY_BILL_RECORD_TYPE = "billRecordType";
    public static final String KEY_BILL_RECORD_ID = "billRecordId";

    /**
     * Several recharge keys repeat strings found elsewhere: KEY_RECHARGE_MONEY equals
     * KEY_MSG_MONEY ("money"), KEY_RECHARGE_DATA equals KEY_DATA ("data") and KEY_RECHARGE_TITLE
     * equals KEY_TITLE ("title"). Put into one map, each such pair keeps only the last value
     * written.
     */
    public static final String KEY_RECHARGE_MIBI = "mibi";
    public static final String KEY_RECHARGE_MONEY = "money";
    public static final String KEY_RECHARGE_CHOOSE = "choose";
    public static final String KEY_RECHARGE_DISCOUNT_DESC = "discountDesc";
    public static final String KEY_RECHARGE_DATA = "data";
    /**
     * These keys come in minimum and maximum pairs; nothing in this class ties a pair together, so
     * any check that a minimum does not exceed its maximum belongs to the code that reads them.
     */
    public static final String KEY_RECHARGE_MINVALUE = "minValue";
    public static final String KEY_RECHARGE_MAXVALUE = "maxValue";
    public static final String KEY_RECHARGE_WARN_VALUE = "warnValue";
    public static final String KEY_RECHARGE_MINLENGTH = "minLen";
    public static final String KEY_RECHARGE_MAXLENGTH = "maxLen";
    public static final String KEY_RECHARGE_PWDLEN = "pwdLen";
    public static final String KEY_RECHARGE_CARDLEN = "cardLen";
    public static final String KEY_RECHARGE_CHANNELS = "channels";
    public static final String KEY_RECHARGE_TYPE = "type";
    public static final String KEY_RECHARGE_TITLE = "title";
    public static final String KEY_RECHARGE_TITLE_HINT = "titleHint";
    public static final String KEY_RECHARGE_CONTENT_HINT = "contentHint";
    public static final String KEY_RECHARGE_LENGTH = "length";
    public static final String KEY_RECHARGE_ICON_URL = "iconUrl";
    public static final String KEY_RECHARGE_ORDER = "order";
    public static final String KEY_RECHARGE_TOTAL = "totalData";
    public static final String KEY_RECHARGE_VALUES = "values";
    public static final String KEY_TARGET_ENTRY_ID = "targetEntryId";

    /**
     * The three ANALYTICS_VALUE_CHOOSE_* strings below match these three keys one to one by kind:
     * pay, deduct and recharge.
     */
    public static final String ANALYTICS_KEY_PAY_TYPE = "payType";
    public static final String ANALYTICS_KEY_DEDUCT_TYPE = "deductType";
    public static final String ANALYTICS_KEY_RECHARGE_TYPE = "rechargeType";

    public static final String ANALYTICS_KEY_EVENT_TYPE = "eventType";
    public static final String ANALYTICS_VALUE_CHOOSE_PAY_TYPE = "choosePayType";
    public static final String ANALYTICS_VALUE_CHOOSE_DEDUCT_TYPE = "chooseDeductType";
    public static final String ANALYTICS_VALUE_CHOOSE_RECHARGE_TYPE = "chooseRechargeType";

    /**
     * The three deduct outcomes are consecutive, 200 to 202, and the install code sits apart at
     * 300; all four must stay distinct so a result can be told apart by value.
     */
    public static final int RESULT_CODE_DEDUCT_SUCCESS = 200;
    public static final int RESULT_CODE_DEDUCT_FAILED = 201;
    public static final int RESULT_CODE_DEDUCT_CANCELED = 202;
    public static final int RESULT_CODE_DEDUCT_INTALL = 300;

    // Url
    public static final String URL_BIND_PHONE = "/upgradeUser";
    /**
     * Most path fragments are relative, like this one, while URL_BIND_PHONE, URL_NORLATIX_FQ,
     * URL_TY_MSG_PAY, URL_TY_SMS_VERIFY and URL_PASSWORD_FORGET start with a slash. Keep each as
     * it stands, since the code that joins a fragment to a base address decides whether the slash
     * matters. Version suffixes such as V1 here are part of the path string itself.
     */
    public static final String URL_RECHARGE_TYPES = "p/chargesV1";
    public static final String URL_DEDUCT_TYPES = "p/deductCharges";
    public static final String URL_HOME_PAGE_GRID = "homeGrid";
    public static final String URL_START_PROCESS = "p/getProcessIdV2";
    public static final String URL_GET_BALANCE = "getBalance";
    public static final String URL_NORLATIX_FQ = "/p/recharge/norlatixFQ";
    public static final String URL_VOUCHER_CODE_RECHARGE = "p/voucher/codeCharge";
    public static final String URL_TY_MSG_PAY = "/p/recharge/tyMsg";
    /**
     * Equals URL_TY_MSG_PAY followed by "/verify", but it is written out in full rather than built
     * from it, so editing one path leaves the other unchanged.
     */
    public static final String URL_TY_SMS_VERIFY = "/p/recharge/tyMsg/verify";
    public static final String URL_RECHARGE_RESULT = "p/recharge/result";
    public static final String URL_PAY_CHECK_GIFTCARD = "p/checkGiftcard";
    public static final String URL_NORLATIX_APK = "p/recharge/norlatixApk";
    public static final String URL_WEIXIN_APK = "p/recharge/wxpayApk";
    public static final String URL_PAYPAL = "p/recharge/paypalWap";
    public static final String URL_ALIPAY_APK = "p/recharge/alipayApk";
    public static final String URL_TENPAY = "p/recharge/tenpayWap";
    public static final String URL_NORLATIX_DEDUCT = "p/deductSign/norlatix";
    public static final String URL_ALIPAY_DEDUCT = "p/deductSign/alipay";
    public static final String URL_WXPAY_DEDUCT = "p/deductSign/wxpay";
    public static final String URL_WEB_FAQ = "faq";
    public static final String URL_WEB_LICENSE = "license";
    public static final String URL_WEB_DISCOUNT = "activity";
    /**
     * The two check-payment paths differ only in the "qr" part of the last segment; choose between
     * them by how the checkout was started, as the inline notes say.
     */
    public static final String URL_THD_CHECK_PAYMENT = "p/checkPayment";//for checkout
    public static final String URL_THD_QR_CHECK_PAYMENT = "p/qrCheckPayment";//for checkout from qr
    public static final String URL_THD_DO_PAY = "p/doPay";
    public static final String URL_THD_GET_SMS_CODE = "p/sendSmsCode";
    public static final String URL_THD_CHECK_AUTH = "p/checkAuth";
    /**
     * These two share the "p/deductSign/" stem with the deduct sign paths above;
     * URL_NO_ACCOUNT_QUERY_DEDUCT and URL_NO_ACCOUNT_CHECK_ORDER_DEDUCT are their no-account
     * twins.
     */
    public static final String URL_QUERY_DEDUCT = "p/deductSign/result";
    public static final String URL_CHECK_ORDER_DEDUCT = "p/deductSign/checkParam";
    public static final String URL_PREPAIDCARD = "p/recharge/mobileCardPay";
    public static final String URL_NORLATIX_DEDUCT_UPDATE = "p/deductSign/updateNorlatix";
    public static final String URL_MSG_PAY = "p/recharge/mobileMsg";
    public static final String URL_MILI_CENTER_MARKETS = "marketsV4";
    public static final String URL_MILI_CENTER_BILL_RECORD = "record/recordQueryV2";
    public static final String URL_MILI_CENTER_BILL_DELETE_RECORD = "record/deleteRecord";
    public static final String URL_GIFTCARD = "giftcardV3";
    public static final String URL_PASSWORD_FORGET = "/forgetPassword";
    /**
     * Most no-account paths mirror an account path with "na/" inserted after "p/". For example,
     * "p/recharge/norlatixApk" becomes "p/na/recharge/norlatixApk". Not all follow this: this one ends
     * in getProcessId while URL_START_PROCESS ends in getProcessIdV2, and the leading slash
     * differs between pairs. Check each pair rather than deriving one path from the other.
     */
    public static final String URL_START_NO_ACCOUNT_PROCESS = "/p/na/getProcessId";
    /**
     * Its account twin is URL_RECHARGE_RESULT, under a differently built constant name. The
     * no-account set covers only part of the account paths: URL_RECHARGE_TYPES,
     * URL_NORLATIX_DEDUCT and URL_TY_MSG_PAY have no counterpart here, and
     * URL_CREAT_NO_ACCOUNT_TRADE has no account counterpart.
     */
    public static final String URL_NO_ACCOUNT_PAY_RESULT = "/p/na/recharge/result";
    public static final String URL_NO_ACCOUNT_CHECK_ORDER_DEDUCT = "p/na/deductSign/checkParam";
    public static final String URL_NO_ACCOUNT_NORLATIX_APK = "p/na/recharge/norlatixApk";
    public static final String URL_NO_ACCOUNT_WEIXIN_APK = "p/na/recharge/wxpayApk";
    public static final String URL_NO_ACCOUNT_PAYPAL = "p/na/recharge/paypalWap";
    public static final String URL_NO_ACCOUNT_ALIPAY_APK = "p/na/recharge/alipayApk";
    public static final String URL_NO_ACCOUNT_TENPAY = "p/na/recharge/tenpayWap";
    public static final String URL_NO_ACCOUNT_DEDUCT_TYPES = "p/na/deductCharges";
    public static final String URL_NO_ACCOUNT_ALIPAY_DEDUCT = "p/na/deductSign/alipay";
    public static final String URL_NO_ACCOUNT_WXPAY_DEDUCT = "p/na/deductSign/wxpay";
    public static final String URL_NO_ACCOUNT_QUERY_DEDUCT = "p/na/deductSign/result";
    public static final String URL_CREAT_NO_ACCOUNT_TRADE = "/p/na/createNaTrade";

    /**
     * Reads as a java.util.Formatter pattern with two %s slots, filled in order with region first
     * and lang second; passing it to String.format with fewer than two arguments throws
     * MissingFormatArgumentException.
     */
    public static final String URL_PRIVACY_POLICY = "http://www.miui.com/res/doc/privacy.html?region=%s&lang=%s";

    public static final String STATS_APP_ID = "<STATS_APP_ID>";
    public static final String STATS_APP_KEY = "<STATS_APP_KEY>";
    public static final String URL_ANALYTICS = "sclick/event";

    public static final String KEY_DISCOUNT_GIFT_CARDS = "discountGiftcards";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_BUNDLE = "payment_bundle";
    /**
     * The message keys mix three spellings: run-together lowercase ("softcode", "cpid", "appid"),
     * camelCase ("mibiAmount", "payId", "mobileType") and snake_case ("channel_id",
     * "message_content", "sender_number"). Map keys are case-sensitive, so each must be kept
     * exactly as written.
     */
    public static final String KEY_MSG_SOFT_CODE = "softcode";
    public static final String KEY_MSG_CP_ID = "cpid";
    /**
     * Same string "appid" as KEY_APP_ID and KEY_WX_APP_ID; if all three are put into one map, only
     * one entry remains, holding the last value written.
     */
    public static final String KEY_MSG_APP_ID = "appid";
    public static final String KEY_MSG_COMPANY = "company";
    public static final String KEY_MSG_GAME = "game";
    public static final String KEY_MSG_MIBIAMOUNT = "mibiAmount";
    public static final String KEY_MSG_MONEY = "money";
    public static final String KEY_MSG_PAYID = "payId";
    public static final String KEY_MSG_CHANNEL_ID = "channel_id";
    public static final String KEY_MSG_PROPS = "props";
    public static final String KEY_MSG_MESSAGE_CONTENT = "message_content";
    public static final String KEY_MSG_SENDER_NUMBER = "sender_number";
    public static final String KEY_MSG_MOBILE_TYPE = "mobileType";
    /**
     * Three order id keys differ only in form: "order_id" here, "orderid" in KEY_ORDER_ID_UMMSG
     * and "orderId" in KEY_ORDER_ID. A lookup with one never finds a value stored under another.
     */
    public static final String KEY_UNICOM_MSG_ORDER_ID = "order_id";
    public static final String KEY_MSG_CONTENT = "payment_msg_pay_content";
    public static final String KEY_ORDER_ID_UMMSG= "orderid";
    public static final String KEY_EXTRA_INFO = "extraInfo";
    public static final String KEY_PRICE = "price";
    public static final String KEY_CARRIER = "carrier";
    public static final String KEY_CARRIER_TITLE = "payment_carrier_title";
    public static final String KEY_MNC_MCC = "mncmcc";
    public static final String KEY_UPVERSION = "upversion";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_MAC = "mac";
    public static final String KEY_ENTRY_MILICENTER = "mibi.milicenter";
    public static final String KEY_ENTRY_GIFTCARD_RECORD = "mibi.giftcardRecord";
    public static final String KEY_ENTRY_BILL_RECORD = "mibi.billRecord";
    public static final String KEY_ENTRY_RECHARGE = "mibi.recharge";
    public static final String KEY_ENTRY_DISCOUNTS = "mibi.discounts";

    public static final String KEY_BILL_TYPE_CHARGE = "charge";
    public static final String KEY_BILL_TYPE_TRADE = "trade";
    /**
     * KEY_ORDER_TIME ("ordertime") and KEY_ORDER_DATE ("orderdate") are all lowercase, while this
     * key and KEY_CHARGE_STATUS are camelCase; use each spelling as it stands.
     */
    public static final String KEY_CHARGE_TIME = "chargeTime";
    public static final String KEY_ORDER_TIME = "ordertime";
    public static final String KEY_CHARGE_STATUS = "chargeStatus";
    public static final String KEY_USE_BALANCE = "useBalance";
    public static final String KEY_DEDUCT_PAY = "deductPay";
    public static final String KEY_DEDUCT_CHANNEL ="deductChannel";
    public static final String KEY_BALANCE = "balance";
    public static final String KEY_ORDER_DATE = "orderdate";
    public static final String KEY_APP_ID = "appid";
    public static final String KEY_GOODS_ID = "goodsid";
    /**
     * "goodsName" here and "goodsname" in KEY_GOODS_NAME differ only in case, which is enough for
     * a map to treat them as two separate keys.
     */
    public static final String KEY_ORDER_GOODS_NAME = "goodsName";
    public static final String KEY_GOODS_NAME = "goodsname";
    public static final String KEY_TRADE_ID = "tradeId";
    /**
     * "channelid" is a different string from KEY_MSG_CHANNEL_ID's "channel_id" and from
     * KEY_CHANNEL's "channel".
     */
    public static final String KEY_CHANNEL_ID = "channelid";
    public static final String KEY_CHARGE_TYPE = "chargeType";
    public static final String KEY_CHARGE_ORDER_ID = "chargeOrderId";
    public static final String KEY_CHARGE_TYPE_DESC = "chargeTypeDesc";
    public static final String KEY_CHARGE_USER = "chargeUser";
    public static final String KEY_START_INDEX = "startIndex";
    public static final String KEY_RESULT = "result";
    public static final String KEY_STATUS = "status";
    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";
    /**
     * Same string as KEY_RECHARGE_DATA, so both names read and write the same entry of a map.
     */
    public static final String KEY_DATA = "data";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_VERIFY_CODE = "verifyCode";
    public static final String KEY_SMS_CODE = "smsCode";
    public static final String KEY_TOTAL_NUM = "totalNum";
    public static final String KEY_RECORD_LIST = "recordList";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_REQUEST_DATA = "requestData";
    public static final String KEY_RESPONSE_DATA = "responseData";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_RECHARGE_DISCOUNT = "discount";
    public static final String KEY_CHARGE_FEE = "chargeFee";
    public static final String KEY_TRADE_USER = "tradeUser";

    public static final String KEY_PAY_EXTRA_BUNDLE = "payment_pay_extra_bundle";
    public static final String KEY_PAY_LAST_CPT = "lastCPT";
    public static final String KEY_PAY_IS_SHRINKED = "isShrinked";
    public static final String KEY_PAY_QUERY_IS_QUICK = "payQueryQuick";
    public static final String KEY_PAY_DIRECT_PAY_DISCOUNT = "directPayDiscount";

    public static final String KEY_EXTERNAL_APP_NAME = "external_app_name";

    /**
     * Same string as KEY_CHANNEL; the two names are interchangeable when used as map keys.
     */
    public static final String KEY_RECHARGE_CHANNEL ="channel";
    public static final String KEY_RECHARGE_VALUE = "rechargeValue";
    public static final String KEY_DENOMINATION = "denomination";

    // for MarketData
    public static final String KEY_MARKET_DATA = "marketData";
    public static final String KEY_MARKET_VERIFY = "verify";
    public static final String KEY_MARKET_GUIDE = "marketGuide";
    public static final String KEY_MARKET_TYPE = "marketType";
    public static final String KEY_URL = "url";
    public static final String KEY_CANCEL_MERCHANT_NAME = "cancelMerchantName";
    public static final String KEY_MERCHANT_NAME = "merchantName";
    public static final String KEY_OS = "os";
    public static final String KEY_MI_REF = "miref";
    public static final String KEY_DEDUCT_NAME = "deductName";
    public static final String KEY_PAY_SUCCESS_BANNER_DATA = "paySuccessBannerData";
    public static final String KEY_BANNER_ENTRY = "bannerEntry";
    public static final String KEY_BANNER_PIC_URL = "bannerPicUrl";
    public static final String KEY_HAS_BANNER = "hasBanner";
    public static final String KEY_BIND_PHONE_URL = "bindPhoneUrl";
    public static final String KEY_WEB_URL = "webUrl";
    public static final String KEY_WEB_TITLE = "webTitle";
    /**
     * Same string as KEY_RECHARGE_TITLE.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_IMAGE = "image";
    /**
     * "package" is also the string of KEY_GIFTCARD_PACKAGE and KEY_WX_PACKAGE, so all three names
     * point at one map entry.
     */
    public static final String KEY_PACKAGE = "package";

    public static final String KEY_RECHARGE_FEE = "payment_recharge_fee";
    public static final String KEY_RECHARGE_AMOUNT = "rechargeAmount";
    public static final String KEY_RECHARGE_CURRENCY_UNIT = "currencyUnit";
    public static final String KEY_IS_PAY = "payment_is_pay";
    public static final String KEY_IS_NO_ACCOUNT = "payment_is_no_account";
    public static final String KEY_GOODS_INFO = "goodsinfo";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_ORDER_DESC = "orderDesc";
    public static final String KEY_RESULT_CODE = "resultCode";
    public static final String KEY_RESULT_ACTIVITY = "resultActivity";
    public static final String KEY_SHOW_MSG_ORDER = "showMSGOrder";
    public static final String KEY_IS_QR = "payment_is_qr";
    public static final String KEY_IS_APK = "isApk";
    public static final String KEY_EXPAND = "expand";
    public static final String KEY_USE_GIFTCARD = "useGiftcard";
    public static final String KEY_CHOOSE_BALANCE = "chooseBalance";
    public static final String KEY_CHOOSE_GIFTCARD = "chooseGiftcard";
    public static final String KEY_PAY_TYPE_CHOOSED= "payTypeChoosed";
    public static final String KEY_PAY_CHANNEL= "payment_pay_channel";
    public static final String KEY_RECHARGE_GRID_FIRST_DATA = "rechargeGridFirstData";
    public static final String KEY_RECHARGE_GRID_SECOND_DATA = "rechargeGridSecondData";
    public static final String KEY_RECHARGE_SHOW_ALL = "showAll";
    public static final String KEY_RECHARGE_IS_FAVORITE = "isFavorite";
    public static final String KEY_RECHARGE_GRID_ERR = "rechargeGridErr";
    public static final String KEY_USE_DISCOUNT_GIFT_CARD_ID = "discountGiftcardId";
    public static final String KEY_IS_DEDUCT = "isDeduct";
    public static final String KEY_PAY_LIST_DATA = "payListData";
    public static final String KEY_DEDUCT_LIST_DATA = "deductListData";
    public static final String KEY_USE_PARTNER_GIFTCARD = "usePartnerGiftcard";
    public static final String KEY_PARTNER_GIFTCARD_NAME = "partnerGiftcardName";
    public static final String KEY_PARTNER_GIFTCARD_VALUE = "partnerGiftcardValue";
    public static final String KEY_CHOOSE_PARTNER_GIFTCARD = "choosePartnerGiftcard";
    public static final String KEY_PAY_MODE = "payMode";
    public static final String KEY_PAY_FEE = "payFee";
    /**
     * Shares "giftcardValue" with KEY_DISCOUNT_GIFT_CARD_VALUE, so a plain gift card value and a
     * discount gift card value cannot sit side by side in one map under these names.
     */
    public static final String KEY_GIFTCARD_VALUE = "giftcardValue";
    public static final String KEY_GIFTCARD_AVAILABLE_BALANCE = "giftcardAvailableBalance";
    public static final String KEY_ORDER_FEE = "orderFee";

    /**
     * The string "orderFeeRequired" does not follow the constant name; it begins with
     * KEY_ORDER_FEE's "orderFee" but is a separate key.
     */
    public static final String KEY_DISCOUNT_GIFT_CARD_REQUIRED_VALUE = "orderFeeRequired";
    public static final String KEY_DISCOUNT_GIFT_CARD_VALUE = "giftcardValue";
    /**
     * Three gift card id keys use different strings: "giftcardId" here, "discountGiftcardId" in
     * KEY_USE_DISCOUNT_GIFT_CARD_ID and "id" in KEY_GIFTCARD_ID.
     */
    public static final String KEY_DISCOUNT_GIFT_CARD_ID = "giftcardId";
    public static final String KEY_ORDER_CONSUMED_DISCOUNT_GIFT_CARD_ID = "orderConsumedDiscountGiftcardId";
    public static final String KEY_GIFTCARD_NUM = "giftcardNum";
    public static final String KEY_ORDER_INFO = "orderInfo";
    public static final String KEY_RETURN_URL_PATH = "returnUrlPath";
    public static final String KEY_MIBI_UI_VERSION_CODE = "mibiUiVersionCode";
    public static final String KEY_MIUI_UI_VERSION_CODE = "miuiUiVersionCode";
    public static final String KEY_MIUI_UI_VERSION = "miuiUiVersion";
    public static final String KEY_MIUI_VERSION = "miuiVersion";

    public static final String KEY_GRID_DATA = "gridData";
    public static final String KEY_HEIGHT_COUNT = "heightCount";
    public static final String KEY_WIDTH_COUNT = "widthCount";
    public static final String KEY_GRID_COLUMN = "gridColumn";
    public static final String KEY_GIFTCARD_LIST = "giftcardList";
    public static final String KEY_COUNT = "count";

    public static final String KEY_GIFTCARD_EXPIRE_TIME = "expireTime";
    public static final String KEY_GIFTCARD_ACTIVITY_DESC = "activityDesc";
    public static final String KEY_GIFTCARD_APP_NAME = "appName";
    /**
     * Only "id", the shortest key in this class; it is distinct from the other gift card id keys.
     */
    public static final String KEY_GIFTCARD_ID = "id";
    public static final String KEY_GIFTCARD_TOTAL_BALANCE = "giftcardTotalBalance";
    public static final String KEY_GIFTCARD_PACKAGE = "package";
    public static final String KEY_GIFTCARD_MARKET_GIFTCARD_NAME = "marketGiftcardName";

    public static final String KEY_PHONE_WITH_MASK = "phoneWithMask";
    public static final String KEY_CONSUME_DETAIL = "consumeDetail";

    // for checkout
    public static final String KEY_CHECK_ORDER_RESULT = "payment_check_order_result";
    public static final String KEY_RISK_RESULT = "payment_risk_result";
    public static final String KEY_FULL_AUTH = "fullAuth";
    /**
     * "merid" and "merpriv" are run-together lowercase, unlike the camelCase KEY_FULL_AUTH above
     * them.
     */
    public static final String KEY_MER_ID = "merid";
    public static final String KEY_MERPRIV = "merpriv";

    public static final String KEY_ACTIVITY_DATA = "activityData";

    public static final String KEY_VOUCHER_CODE = "voucherCode";
    /**
     * The two card number keys differ only in their final digit, so a swap between them changes
     * which part a value is read as.
     */
    public static final String KEY_CARDNUM1 = "cardnum1";
    public static final String KEY_CARDNUM2 = "cardnum2";

    public static final String KEY_PAY_STATUS = "payStatus";
    public static final String KEY_PAY_TIME = "payTime";
    public static final String KEY_PAY_USER = "payUser";

    // WeChat pay request fields
    public static final String KEY_WX_APP_ID = "appid";
    public static final String KEY_WX_NONCE_STR = "noncestr";
    public static final String KEY_WX_PACKAGE = "package";
    public static final String KEY_WX_PARTNER_ID = "partnerid";
    public static final String KEY_WX_PREPAY_ID = "prepayid";
    public static final String KEY_WX_SIGN = "sign";
    public static final String KEY_WX_TIME_STAMP = "timestamp";
}
