/*
 * A process-wide payment facade that hands every Payment call to a delegate picked by privacy
 * consent. If consent is already given when the instance is built, the delegate is a
 * DkPaymentManager. Otherwise a do-nothing PrivacyFreePaymentManager stands in, and this object
 * listens for consent. Once consent arrives, it swaps in a DkPaymentManager on the "privacy"
 * queue. startup must run before get, because get only returns what startup stored in the wrapper.
 */
package com.evlerio.reader.domain.payment;

import android.content.Context;
import android.content.Intent;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.store.DkStoreCallback;
import com.evlerio.reader.domain.store.DkStoreOrder;

public class PaymentManager implements Singleton, Payment, PrivacyManager.PrivacyAgreedListener {

    /**
     * Holds the instance that startup stores and get returns.
     */
    private static final SingletonWrapper<PaymentManager> sWrapper = new SingletonWrapper<>();

    public static void startup(Context context) {
        sWrapper.set(new PaymentManager(context));
    }

    public static PaymentManager get() {
        return sWrapper.get();
    }

    private final Context mContext;

    /**
     * Every forwarding method reads this field. Until consent is given it points at the
     * placeholder, so a pay call made before then is aborted rather than carried out.
     */
    private Payment mPaymentManagerInterface = null;

    private PaymentManager(Context context) {
        mContext = context;
        // 如果已同意隐私协议，正常初始化支付管理类
        if (PrivacyManager.get().isPrivacyAgreed()) {
            mPaymentManagerInterface = new DkPaymentManager(context);
        } else { // 若未同意隐私协议，初始化一个什么都不做的虚拟支付管理类，并监听隐私协议同意结果，在真正同意后初始化支付管理类
            mPaymentManagerInterface = new PrivacyFreePaymentManager();
            // The listener is registered only in this branch, so onPrivacyAgreed matters only for
            // an instance built before consent.
            PrivacyManager.get().addOnPrivacyAgreedListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPaymentManagerInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        return mPaymentManagerInterface.getDefaultPaymentMethod();
    }

    @Override
    public WxPayCallback getWxpayCallback() {
        return mPaymentManagerInterface.getWxpayCallback();
    }

    @Override
    public void pay(Account account, String deviceId, PaymentOrder order, String dkcChargeOrderId, DkStoreCallback callback) {
        mPaymentManagerInterface.pay(account, deviceId, order, dkcChargeOrderId, callback);
    }

    @Override
    public void pay(Account account, DkStoreOrder order, String dkcChargeOrderId, DkStoreCallback callback) {
        mPaymentManagerInterface.pay(account, order, dkcChargeOrderId, callback);
    }

    @Override
    public void onPrivacyAgreed() {
        // The real manager is built on the "privacy" queue, not on the caller's thread. Calls that
        // arrive before that task runs still reach the placeholder.
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                mPaymentManagerInterface = new DkPaymentManager(mContext);
            }
        }, "privacy");
    }
}
