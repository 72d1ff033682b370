/*
 * Constants for talking to an external payment package: a package name, an intent action with its
 * request-code key, two request codes, bundle key strings and integer result codes. The class only
 * holds values. Any sender and receiver must use the same strings and numbers, since they are
 * matched exactly.
 */
package com.norlatix.common.data;

public class MibiSdkConstants {
    public static final String PACKAGE_PAYMENT = "com.xiaomi.payment";

    public static final String DEDUCT_ACTION = "com.xiaomi.action.DEDUCT";
    public static final String DEDUCT_REQUEST_CODE = "deductRequestCode";

    // request codes
    public static final int REQUEST_MIBI_PAY = 424;
    public static final int REQUEST_MIBI = 425;

    // bundle key
    public static final String KEY_FRAGMENT_ARGUMENTS = "payment_fragment_arguments";
    public static final String KEY_RESPONSE = "payment_response";
    public static final String KEY_RESULT = "result";
    public static final String KEY_ORDER = "order";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CODE = "code";
    public static final String KEY_INTENT = "intent";

    public static final String KEY_RECHARGE_AMOUNT = "rechargeAmount";

    public static final String KEY_DEDUCT_ORDER= "deductSignOrder";

    // error code
    public static final int ERROR_CODE_OK = -1;
    /**
     * The failure codes run from 0 to 18 with no gaps or repeats. A new code needs a value not
     * already taken, because receivers compare these integers directly.
     */
    public static final int ERROR_CODE_CANCELED = 0;
    public static final int ERROR_CODE_EXCEPTION = 1;
    public static final int ERROR_CODE_INVALID_PARAMS = 2;
    public static final int ERROR_CODE_NETWORK_ERROR = 3;
    public static final int ERROR_CODE_CANCELED_PAYMENT_MANAGER = 4;
    public static final int ERROR_CODE_AUTHENTICATION_ERROR = 5;
    public static final int ERROR_CODE_SERVER_ERROR = 6;
    public static final int ERROR_CODE_DUPLICATE_PURCHASE = 7;
    public static final int ERROR_CODE_USER_ID_MISMATCH = 8;
    public static final int ERROR_CODE_ACCOUNT_FROZEN = 9;
    public static final int ERROR_CODE_ACCOUNT_CHANGED = 10;
    public static final int ERROR_CODE_THIRD_PARTY = 11;
    public static final int ERROR_CODE_CALLER_INVALID = 12;
    public static final int ERROR_CODE_ORDER_ERROR = 13;
    public static final int ERROR_CODE_CALL_TOO_FAST = 14;
    public static final int ERROR_CODE_ACCOUNT_THROTTING = 15;
    public static final int ERROR_CODE_DUPLICATE_DEDUCT = 16;
    public static final int ERROR_CODE_FAILED = 17;
    public static final int ERROR_CODE_PRIVACY = 18;

    // payment keys
    public static final String PAYMENT_KEY_PAYMENT_RESULT = "payment_payment_result";
    public static final String PAYMENT_KEY_SKIP_VIEW = "payment_skip_view";
    public static final String PAYMENT_KEY_TRADE_BALANCE = "payment_trade_balance";
    public static final String PAYMENT_KEY_DEDUCT_CHANNEL = "deduct_channel";
    public static final String PAYMENT_KEY_IS_NO_ACCOUNT = "payment_is_no_account";
}
