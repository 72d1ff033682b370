/*
 * Starts a Mi SDK payment for an order. It appends the sender signature to the payment envelope,
 * converts the result with BaseHelper.string2JSON, and hands the JSON to MiSdkManager.payForOrder
 * along with the payment id.
 */
package com.evlerio.reader.domain.payment;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.android.client.BaseHelper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;

import org.json.JSONObject;

/**
 * 实现Mipay的支付方式
 */

public class MiPaymentHelper {

    public static void pay(Activity activity, PaymentOrder order) {
        // Passed as the reserve argument; nothing is ever put into it.
        Bundle mReserve = new Bundle();
        // For envelope "a=1&b=2" and signature "xyz", the string converted is
        // "a=1&b=2&senderSign=xyz", split on "&".
        JSONObject signatureJson = BaseHelper.string2JSON(order.getPaymentEnvelop() + "&senderSign=" + order.getPaymentSenderSign(), "&");

        // 通过MiSdkManager接口拉起小米支付SDK
        MiSdkManager mihSdkManager = MiSdkUtils.getMiSdkManager(activity);

        Debugger.get().printLine(LogLevel.EVENT, "pay", String.format("method: %s, order_id: %s",
                order.getPaymentMethodName(), order.getPaymentId()));

        mihSdkManager.payForOrder(activity, order.getPaymentId(), signatureJson.toString(), mReserve, null);
    }

}
