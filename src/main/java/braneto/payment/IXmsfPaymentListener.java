package braneto.payment;

import android.os.Bundle;

/**
 * Hears the end of a payment or balance request.
 */
public interface IXmsfPaymentListener {
    void onSuccess(Bundle result);

    void onFailed(int errorCode, String errorMessage, Bundle result);
}
