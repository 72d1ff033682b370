/*
 * Feature a managed context can expose so others can ask it to run onPayment.
 */
package com.evlerio.reader.ui.personal.purchase;

import com.evlerio.core.app.Feature;

public interface PaymentActionFeature extends Feature {
    void onPayment();
}
