package braneto.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands payment requests to the payment app through its intent action. Where no payment app
 * answers the action (as on this host), a request ends unpaid: the listener hears
 * ERROR_CODE_EXCEPTION and nothing is charged.
 */
abstract class XmsfPaymentAdapterBase implements IXmsfPayment {
    protected final Context mContext;
    private final String mAction;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    XmsfPaymentAdapterBase(Context context, String action) {
        mContext = context;
        mAction = action;
    }

    private Intent paymentIntent(String command, Bundle extras) {
        Intent intent = new Intent(mAction);
        intent.setPackage(XmsfPaymentManager.PAYMENT_PKG_NAME);
        intent.putExtra("command", command);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Starts the payment app; false when none is there.
     */
    private boolean launch(Activity context, Intent intent) {
        if (context == null || context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    private void failUnpaid(final IXmsfPaymentListener l) {
        if (l == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onFailed(XmsfPaymentManager.ERROR_CODE_EXCEPTION, "payment app not available", new Bundle());
            }
        });
    }

    @Override
    public void payForOrder(Activity context, String appl, String appunrl, Bundle callbackBundle, IXmsfPaymentListener l) {
        Bundle extras = new Bundle();
        extras.putString("appl", appl);
        extras.putString("appunrl", appunrl);
        if (callbackBundle != null) {
            extras.putBundle("callback", callbackBundle);
        }
        if (!launch(context, paymentIntent("pay", extras))) {
            failUnpaid(l);
        }
    }

    @Override
    public void payForOrder(Activity context, String order, String productId, String categoryId, boolean autoDeduct,
                            boolean canContinue, boolean canCheckDuplicate, Bundle customMap, IXmsfPaymentListener l) {
        Bundle extras = new Bundle();
        extras.putString("order", order);
        extras.putString("productId", productId);
        extras.putString("categoryId", categoryId);
        extras.putBoolean("autoDeduct", autoDeduct);
        extras.putBoolean("canContinue", canContinue);
        extras.putBoolean("canCheckDuplicate", canCheckDuplicate);
        if (customMap != null) {
            extras.putBundle("customMap", customMap);
        }
        if (!launch(context, paymentIntent("pay", extras))) {
            failUnpaid(l);
        }
    }

    @Override
    public void recharge(Activity context, String appl, String appunrl, String direction) {
        Bundle extras = new Bundle();
        extras.putString("appl", appl);
        extras.putString("appunrl", appunrl);
        extras.putString("direction", direction);
        launch(context, paymentIntent("recharge", extras));
    }

    @Override
    public void gotoMiliCenter(Activity context) {
        launch(context, paymentIntent("center", null));
    }

    @Override
    public void getMiliBalance(Activity context, String ti, String currency, String direction, IXmsfPaymentListener l) {
        Bundle extras = new Bundle();
        extras.putString("ti", ti);
        extras.putString("currency", currency);
        extras.putString("direction", direction);
        if (!launch(context, paymentIntent("balance", extras))) {
            failUnpaid(l);
        }
    }

    @Override
    public void deduct(Activity context, String trade, String callbackUrl, Bundle parameters) {
        Bundle extras = parameters == null ? new Bundle() : new Bundle(parameters);
        extras.putString("trade", trade);
        extras.putString("callbackUrl", callbackUrl);
        launch(context, paymentIntent("deduct", extras));
    }
}
