package com.evlerio.reader.domain.store;

/**
 * The state of a store order.
 */
public enum DkStoreOrderStatus {
    UNPAID,
    PAID,
    CANCELED,
    FAILED;

    public static DkStoreOrderStatus fromString(String status) {
        if ("paid".equalsIgnoreCase(status) || "1".equals(status)) {
            return PAID;
        }
        if ("canceled".equalsIgnoreCase(status) || "cancelled".equalsIgnoreCase(status)) {
            return CANCELED;
        }
        if ("failed".equalsIgnoreCase(status)) {
            return FAILED;
        }
        return UNPAID;
    }
}
