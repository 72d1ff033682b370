package braneto.payment;

import android.app.Activity;
import android.os.Bundle;

/**
 * The payment calls of the payment app, whichever adapter (system or local) serves them.
 */
public interface IXmsfPayment {
    void payForOrder(Activity context, String appl, String appunrl, Bundle callbackBundle, IXmsfPaymentListener l);

    void payForOrder(Activity context, String order, String productId, String categoryId, boolean autoDeduct,
                     boolean canContinue, boolean canCheckDuplicate, Bundle customMap, IXmsfPaymentListener l);

    void recharge(Activity context, String appl, String appunrl, String direction);

    void gotoMiliCenter(Activity context);

    void getMiliBalance(Activity context, String ti, String currency, String direction, IXmsfPaymentListener l);

    void deduct(Activity context, String trade, String callbackUrl, Bundle parameters);
}
