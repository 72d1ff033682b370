/*
 * Abstract contract for one way to pay: a lookup name and a display name, an optional balance
 * query that canQueryBalance advertises, and pay, which reports its outcome through exactly one of
 * PayListener's ok, cancel or error callbacks.
 */
package com.evlerio.reader.domain.payment;

import android.app.Activity;
import android.content.Context;

public abstract class PaymentMethod{
    public abstract String getMethodName();
    public abstract String getMethodDisplayName(Context context);
    public abstract boolean canQueryBalance();
    public abstract void queryBalance(Activity activity, QueryBalanceListener listener);
    public abstract void pay(PaymentOrder order, PayListener listener);

    public interface QueryBalanceListener{
        void onQueryBalanceOk(float amount, String unit);
        void onQueryBalanceError(String message);
    }

    public interface PayListener{
        void onPayOk(PaymentMethod method, PaymentOrder order, String payInfo);
        void onPayCancel(PaymentMethod method, PaymentOrder order);
        void onPayError(PaymentMethod method, PaymentOrder order, String message);
    }
}
