package com.norlatix.common.account;

/**
 * The account a payment runs for.
 */
public interface AccountLoader {
    /**
     * The user id; "" for a guest or a fake account.
     */
    String getUserId();

    boolean isGuest();
}
