/*
 * Single-method hook that starts a payment; PaymentDetailScene's confirm button calls it.
 */
package com.evlerio.reader.ui.personal.purchase;

public interface PaymentAction {
    void doPayment();
}
