/*
 * Package-private contract for payments. It supplies the default PaymentMethod and a
 * WxPayCallback, and offers two pay overloads that report through a DkStoreCallback.
 */
package com.evlerio.reader.domain.payment;

import android.content.Intent;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkStoreCallback;
import com.evlerio.reader.domain.store.DkStoreOrder;

/**
 * 支付
 */
interface Payment {

    public WxPayCallback getWxpayCallback();

    public PaymentMethod getDefaultPaymentMethod();

    public void pay(Account account, DkStoreOrder storeOrder, String couponType, DkStoreCallback callback);

    public void pay(Account account, String biType, PaymentOrder order, String couponId, final DkStoreCallback callback);

    /**
     * Receives activity results that come back after a payment is started.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

}
