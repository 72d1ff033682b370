package com.evlerio.reader.ui.personal;

/**
 * How the purchased-books list is ordered (stored by name in the prefs).
 */
public enum PurchasedSortType {
    TIME,
    NAME,
    GROUP,
    CLOUD_ONLY
}
