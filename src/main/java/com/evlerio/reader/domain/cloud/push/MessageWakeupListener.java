package com.evlerio.reader.domain.cloud.push;

/**
 * Hears push wake-ups of one kind, e.g. a coupon update, with the data the push carried.
 */
public interface MessageWakeupListener {

    enum MessageSubType {
        COUPONS_UPDATE
    }

    void onWakeup(MessageSubType subType, Object data, boolean isWork);
}
