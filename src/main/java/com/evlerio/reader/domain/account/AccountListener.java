package com.evlerio.reader.domain.account;

/**
 * Hears account changes. On login every listener gets the top half before any gets the bottom
 * half.
 */
public interface AccountListener {
    void onAccountLoginedTopHalf(BaseAccount account);

    void onAccountLoginedBottomHalf(BaseAccount account);

    void onAccountLogoff(BaseAccount account);

    void onAccountDetailChanged(BaseAccount account);
}
