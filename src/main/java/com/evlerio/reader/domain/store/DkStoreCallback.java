/*
 * Lets a store payment flow report back that an order finished with a result, was cancelled with a
 * message, or was aborted with a message and an error code.
 */
package com.evlerio.reader.domain.store;

import com.evlerio.reader.domain.payment.PaymentOrder;
import com.evlerio.reader.domain.payment.PaymentResult;

public interface DkStoreCallback {
    void finishPayStoreOrder(PaymentOrder order, PaymentResult result);

    void cancelPayStoreOrder(PaymentOrder order, String message);

    void abortPayStoreOrder(PaymentOrder order, String message, DkStoreCallback.AbortPayErrorCode errorCode);

    public static enum AbortPayErrorCode {
        NORMAL,
        REPEAT_PAY;

        private AbortPayErrorCode() {
        }
    }
}
