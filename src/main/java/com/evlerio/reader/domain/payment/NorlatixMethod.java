/*
 * Pays through the Mi payment SDK and completes asynchronously. pay stores the order and listener
 * in two fields, then starts MiPaymentHelper.pay from the current top Activity. Later,
 * onActivityResult releases the Mibi instance, maps the request and result codes to onOk or
 * onError, and clears both fields. Destroying a ManagedActivity also clears the fields. Because
 * only one order is held, a second pay before a result arrives replaces the first. Balance queries
 * always report zero with an empty string.
 */
package com.evlerio.reader.domain.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;
import com.mibi.sdk.MibiFactory;

/**
 * 基于平台支付能力的支付方式
 */
public class NorlatixMethod extends PaymentMethod implements ActivityLifecycleMonitor {
    /**
     * Non-null from pay until a result is handled or a ManagedActivity is destroyed; onOk and
     * onError read it alongside mPayListener.
     */
    private PaymentOrder mPaymentOrder = null;
    private PayListener mPayListener = null;

    @Override
    public String getMethodName() {
        return "NORLATIX";
    }

    @Override
    public String getMethodDisplayName(Context context) {
        return context.getString(R.string.store__payment_method_norlatix_displayName);
    }

    @Override
    public boolean canQueryBalance() {
        return true;
    }

    @Override
    public void queryBalance(Activity activity, final QueryBalanceListener queryBalanceListener) {
        queryBalanceListener.onQueryBalanceOk(0f, "");
    }

    @Override
    public void pay(final PaymentOrder order, final PayListener payListener) {
        // The fields are stored before the activity check, so after the early error return they
        // stay set until a later result or a destroy clears them.
        mPaymentOrder = order;
        mPayListener = payListener;

        // 获取当前顶层Activity
        Activity activity = DkApp.get().getTopActivity();
        // instanceof is false for null, so this only rejects a missing top activity.
        if (!(activity instanceof Activity)) {
            payListener.onPayError(this, order, "");
            return;
        }

        MiPaymentHelper.pay(activity, order);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 释放MIBI
        MibiFactory.getMibi(DkApp.get().getTopActivity()).release();
        // With no pending order, onError(17, "") finds both fields null, so it neither logs nor
        // calls back.
        if (mPaymentOrder == null || mPayListener == null) {
            onError(17, "");
            return;
        }

        String result = extractReceipt(data);
        // Both request codes are handled the same way. Any other code gets no callback, yet the
        // fields are still cleared below.
        if (requestCode == 425) {
            if (resultCode == Activity.RESULT_OK) {
                onOk(result);
            } else {
                // The result code becomes the error code: 7 is reported as success and
                // RESULT_CANCELED as the plain failure message.
                onError(resultCode, result);
            }
        } else if (requestCode == 424) {
            if (resultCode == Activity.RESULT_OK) {
                onOk(result);
            } else {
                onError(resultCode, result);
            }
        }
        mPaymentOrder = null;
        mPayListener = null;
    }

    /**
     * The receipt is the string under "result" inside the bundle extra named "result"; a missing
     * intent or bundle yields null.
     */
    private String extractReceipt(Intent data) {
        if (data == null) {
            return null;
        }
        Bundle bundle = data.getBundleExtra("result");
        if (bundle == null) {
            return null;
        }
        return bundle.getString("result");
    }

    /**
     * Callers must ensure both fields are non-null; onActivityResult checks this first.
     */
    private void onOk(String result) {
        Debugger.get().printLine(LogLevel.EVENT, "pay", String.format("method: %s, order_id: %s, SUCCESS",
                mPaymentOrder.getPaymentMethodName(), mPaymentOrder.getPaymentId()));
        mPayListener.onPayOk(this, mPaymentOrder, result);
    }

    private void onError(int errorCode, String result) {
        if (mPaymentOrder != null) {
            Debugger.get().printLine(LogLevel.EVENT, "pay", String.format("method: %s, order_id: %s, error_code: %s",
                    mPaymentOrder.getPaymentMethodName(), mPaymentOrder.getPaymentId(), "" + errorCode));
        }

        if (mPayListener == null || mPaymentOrder == null) {
            return;
        }

        // For example, error code 5 reaches the last branch and is formatted into the general Mi
        // pay error message.
        if (errorCode == 7) {
            mPayListener.onPayOk(this, mPaymentOrder, result);
        } else if (errorCode == Activity.RESULT_CANCELED) {
            mPayListener.onPayError(this, mPaymentOrder, DkApp.get().getString(R.string.bookcity_store__shared__fail_to_pay));
        } else {
            mPayListener.onPayError(this, mPaymentOrder, String.format(DkApp.get().getString(R.string.general__shared__mi_pay_error), errorCode));
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }


    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Other activities leave a pending order in place. After clearing, a late result takes the
        // empty-state branch.
        if (activity instanceof ManagedActivity) {
            mPaymentOrder = null;
            mPayListener = null;
        }
    }

}
