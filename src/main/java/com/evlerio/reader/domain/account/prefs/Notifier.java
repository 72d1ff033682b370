package com.evlerio.reader.domain.account.prefs;

/**
 * Where a prefs store reports its changes; PersonalPrefs fans them out to its listeners.
 */
public interface Notifier {
    void notifyUserTypeChange();

    void notifyUserChannelChange();

    void notifyUserPersonaChange();

    void notifyUserShowSignInPanel();

    void notifyPurchasedDotVisibilityChange(boolean isShow);
}
