package braneto.payment;

import android.content.Context;

/**
 * Payment through the installed (non-system) payment app.
 */
class XmsfLocalPaymentAdapter extends XmsfPaymentAdapterBase {
    XmsfLocalPaymentAdapter(Context context) {
        super(context, XmsfPaymentManager.ACTION_LOCAL_PAYMENT);
    }
}
