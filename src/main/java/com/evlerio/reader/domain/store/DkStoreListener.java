/*
 * Receives a store order to pay and reports the outcome through the given callback.
 */
package com.evlerio.reader.domain.store;

public interface DkStoreListener {
    void onPayStoreOrder(DkStoreOrder order, String message, DkStoreCallback callback);
}
