package com.evlerio.reader.domain.payment;

/**
 * How a paid store order ended once checked: paid, or the balance did not cover it.
 */
public enum PaymentResult {
    VERIFIED_OK,
    VERIFIED_NOT_ENOUGH
}
