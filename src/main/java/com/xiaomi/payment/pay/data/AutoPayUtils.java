/*
 * Selects a recharge type from a list by matching each entry's mType against a preference string.
 */
package com.xiaomi.payment.pay.data;

import android.text.TextUtils;

import com.xiaomi.payment.recharge.AlipayRecharge;
import com.xiaomi.payment.recharge.RechargeType;

import java.util.ArrayList;

public class AutoPayUtils {

    public static final String RECHARGE_TYPE_MORE = "MORE";
    /**
     * Built once at class load from a new AlipayRecharge's channel.
     */
    public static final String RECHARGE_TYPE_ALIPAY = new AlipayRecharge().getChannel();

    public static RechargeType getRechargeType(ArrayList<RechargeType> rechargeTypes, String preference) {
        if (rechargeTypes == null) {
            throw new IllegalArgumentException("mRechargeTypes should not be null here");
        }
        // The first match wins, and an empty list or no match yields null; TextUtils.equals lets a
        // null preference match a null mType.
        for (RechargeType type : rechargeTypes) {
            if (TextUtils.equals(type.mType, preference)) {
                return type;
            }
        }
        return null;
    }
}
