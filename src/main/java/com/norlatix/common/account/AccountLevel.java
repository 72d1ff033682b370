package com.norlatix.common.account;

/**
 * The least account a payment accepts: the system account only, any local account, or a guest.
 */
public enum AccountLevel {
    SYSTEM,
    LOCAL,
    GUEST;

    /**
     * The level by name (case ignored); GUEST for an unknown or missing name.
     */
    public static AccountLevel get(String name) {
        if (name != null) {
            for (AccountLevel level : values()) {
                if (level.name().equalsIgnoreCase(name)) {
                    return level;
                }
            }
        }
        return GUEST;
    }
}
