/*
 * Fills the Payment slot with no-op behaviour. Results are empty or null, and each pay call ends
 * at once through the callback's abort path, so nothing is charged.
 */
package com.evlerio.reader.domain.payment;

import android.content.Intent;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkStoreCallback;
import com.evlerio.reader.domain.store.DkStoreOrder;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 用来在没有用户隐私协议前，充当{@link PaymentManager} 的角色使用
 * 只支持空置函数，用来保证程序无论如何都可启动
 */
public class PrivacyFreePaymentManager implements Payment {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        // Callers get null here, so they must cope with having no default method.
        return null;
    }

    @Override
    public WxPayCallback getWxpayCallback() {
        // Returns a fresh callback that ignores every response instead of returning null, so
        // callers can invoke it without a check.
        return new WxPayCallback() {
            @Override
            public void onResponse(BaseResp resp) {

            }
        };
    }

    @Override
    public void pay(Account account, String deviceId, PaymentOrder order, String dkcChargeOrderId, DkStoreCallback callback) {
        // Both pay overloads abort at once with an empty message and the NORMAL code, so a caller
        // waiting on the callback is still released. A null callback is simply skipped.
        if (callback != null) {
            callback.abortPayStoreOrder(order, "", DkStoreCallback.AbortPayErrorCode.NORMAL);
        }
    }

    @Override
    public void pay(Account account, DkStoreOrder order, String dkcChargeOrderId, DkStoreCallback callback) {
        if (callback != null) {
            callback.abortPayStoreOrder(order, "", DkStoreCallback.AbortPayErrorCode.NORMAL);
        }
    }
}
