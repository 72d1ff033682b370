/*
 * Lists the store channels and maps each one to a numeric channel id and to a store name string.
 */
package com.evlerio.home.store;

public enum StoreConifg {
    STORE_RECOMMEND,
    STORE_DISCOUNT,
    STORE_VIP,
    STORE_FREE,
    STORE_DD,
    STORE_TEENAGER;

    /**
     * Each constant maps to a fixed channel id; the default branch would give 0 for a constant
     * with no case.
     */
    public int getChannelId() {
        int key = 0;
        switch (this) {
            case STORE_RECOMMEND:
                key = 2250;
                break;
            case STORE_DISCOUNT:
                key = 2299;
                break;
            case STORE_VIP:
                key = 2298;
                break;
            case STORE_FREE:
                key = 2304;
                break;
            case STORE_DD:
                key = 2919;
                break;
            case STORE_TEENAGER:
                key = 2425;
                break;
            default:
                break;
        }
        return key;
    }

    public String getStoreName() {
        // STORE_DD has no case here and keeps the initial value. STORE_TEENAGER falls into default
        // after setting its value, which leaves "einkYoung" in place.
        String value = "";
        switch (this) {
            case STORE_RECOMMEND:
                value = "einkRecommend";
                break;
            case STORE_DISCOUNT:
                value = "einkDiscount";
                break;
            case STORE_VIP:
                value = "einkVip";
                break;
            case STORE_FREE:
                value = "einkFree";
                break;
            case STORE_TEENAGER:
                value = "einkYoung";
            default:
                break;
        }
        return value;
    }

}
