/*
 * Abstract order data that a payment method reads: the method name, payment id, envelope and
 * sender signature.
 */
package com.evlerio.reader.domain.payment;

public abstract class PaymentOrder {
    public abstract String getPaymentMethodName();
    public abstract String getPaymentId();
    public abstract String getPaymentEnvelop();
    public abstract String getPaymentSenderSign();
}
