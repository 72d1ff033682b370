/*
 * Integer result codes and string flags for payment and recharge outcomes. Pay results sit in the
 * 1100 range and recharge results in the 1000 range, while both cancel codes are 0.
 */
package com.xiaomi.payment.data;

public class MibiCodeConstants {

    /**
     * Equal to RESULT_RECHARGE_CANCELED, so a 0 alone does not show whether a payment or a
     * recharge was cancelled.
     */
    public static final int RESULT_PAY_CANCELED = 0;
    public static final int RESULT_PAY_SUCCESS = 1100;
    public static final int RESULT_PAY_ERROR = 1101;
    public static final int RESULT_PAY_REFRESH = 1102;
    public static final int RESULT_PAY_CHANNEL_SUCCESS = 1103;//渠道生效 但扣款不确定
    public static final int RESULT_CHECK_RISK_ERROR = 1104;//触发风控
    public static final int RESULT_DEDUCT_PAY_SUCCESS = 1105;//扣款成功
    public static final int RESULT_DEDUCT_PAY_FAIL = 1106;//扣款失败

    public static final int RESULT_RECHARGE_CANCELED = 0;
    public static final int RESULT_RECHARGE_SUCCESS = 1000;
    public static final int RESULT_RECHARGE_FAILED = 1001;
    public static final int RESULT_RECHARGE_UNCERTAIN = 1002;
    public static final int RESULT_RECHARGE_SUCCESS_PAY_FAIL = 1003;
    public static final int RESULT_RECHARGE_SUCCESS_PAY_SUCCESS = 1004;
    public static final int RESULT_RECHARGE_ERROR = 1005;
    /**
     * The status values 1 to 3 overlap other codes here, for example RESULT_CODE_GIFTCARD, which
     * is also 1.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_UNCTAIN = 3;
    public static final int REQUEST_CODE_BACK_TYPE = 0;
    public static final int RESULT_CODE_GIFTCARD = 1;
    public static final int RESULT_RECHARGE_CODE_OK = 111111;

    /**
     * The stored value is "FLAG_APY", not the constant's name, so compare through this constant
     * rather than a literal.
     */
    public static final String FLAG_PAY = "FLAG_APY";
    public static final String FLAG_ORDER = "FLAG_ORDER";
    public static final String FLAG_RECHARGE = "FLAG_RECHARGE";
    public static final String FLAG_RECHARGE_CONTINUE = "FLAG_RECHARGE_CONTINUE";
}
