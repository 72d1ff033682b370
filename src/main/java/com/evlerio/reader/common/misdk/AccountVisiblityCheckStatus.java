package com.evlerio.reader.common.misdk;

/**
 * Where the check stands whether this app may see the system's account: not asked yet (EMPTY),
 * asking, allowed, refused, or never to be asked (the app keeps its own account store).
 */
public enum AccountVisiblityCheckStatus {
    EMPTY,
    CHECKING,
    CONFIRMED,
    DENIED,
    LOCAL_ONLY
}
