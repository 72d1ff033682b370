package com.evlerio.reader.domain.payment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkStoreCallback;
import com.evlerio.reader.domain.store.DkStoreOrder;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The payment manager once the privacy terms are agreed: it pays an order through the payment
 * method named for it (Alipay by default, or the Mi payment app) and tells the store callback how
 * the payment ended. A method that cannot complete the payment ends the order unpaid (cancelled
 * with the method's message).
 */
class DkPaymentManager implements Payment {
    private final Context mContext;
    private final Map<String, PaymentMethod> mMethods = new LinkedHashMap<>();
    private final NorlatixMethod mNorlatixMethod;
    private final PaymentMethod mDefaultMethod;

    DkPaymentManager(Context context) {
        mContext = context;
        AlipayMethod alipay = new AlipayMethod();
        mNorlatixMethod = new NorlatixMethod();
        mMethods.put(alipay.getMethodName(), alipay);
        mMethods.put(mNorlatixMethod.getMethodName(), mNorlatixMethod);
        mDefaultMethod = alipay;
        DkApp.get().addActivityLifecycleMonitor(mNorlatixMethod);
    }

    /**
     * WeChat payments of this program are QR payments whose state PaymentStateController polls;
     * no order here waits for an answer from the WeChat app, so its answers are only logged.
     */
    @Override
    public WxPayCallback getWxpayCallback() {
        return new WxPayCallback() {
            @Override
            public void onResponse(BaseResp resp) {
                Log.i("DkPaymentManager", "WeChat pay answer without a pending order: " + (resp == null ? "none" : resp.errCode));
            }
        };
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        return mDefaultMethod;
    }

    @Override
    public void pay(Account account, DkStoreOrder storeOrder, String methodName, DkStoreCallback callback) {
        payWith(methodName, storeOrder, callback);
    }

    @Override
    public void pay(Account account, String biType, PaymentOrder order, String couponId, DkStoreCallback callback) {
        payWith(order.getPaymentMethodName(), order, callback);
    }

    private void payWith(String methodName, final PaymentOrder order, final DkStoreCallback callback) {
        PaymentMethod method = TextUtils.isEmpty(methodName) ? mDefaultMethod : mMethods.get(methodName);
        if (method == null) {
            if (callback != null) {
                callback.abortPayStoreOrder(order, "", DkStoreCallback.AbortPayErrorCode.NORMAL);
            }
            return;
        }
        method.pay(order, new PaymentMethod.PayListener() {
            @Override
            public void onPayOk(PaymentMethod method, PaymentOrder order, String payInfo) {
                if (callback != null) {
                    callback.finishPayStoreOrder(order, PaymentResult.VERIFIED_OK);
                }
            }

            @Override
            public void onPayCancel(PaymentMethod method, PaymentOrder order) {
                if (callback != null) {
                    callback.cancelPayStoreOrder(order, "");
                }
            }

            @Override
            public void onPayError(PaymentMethod method, PaymentOrder order, String message) {
                if (callback != null) {
                    callback.cancelPayStoreOrder(order, message == null ? "" : message);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mNorlatixMethod.onActivityResult(requestCode, resultCode, data);
    }
}
