/*
 * Result of redeeming a code; order uuid and message are null until set.
 */
package com.evlerio.reader.domain.store;

public class DkStoreRedeemCodeResult {
    public String mOrderUuid = null;
    public String mMessage = null;

    public DkStoreRedeemCodeResult() {
    }
}
