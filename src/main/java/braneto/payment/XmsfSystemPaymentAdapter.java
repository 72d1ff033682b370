package braneto.payment;

import android.content.Context;

/**
 * Payment through the system payment app.
 */
class XmsfSystemPaymentAdapter extends XmsfPaymentAdapterBase {
    XmsfSystemPaymentAdapter(Context context) {
        super(context, XmsfPaymentManager.ACTION_SYSTEM_PAYMENT);
    }
}
