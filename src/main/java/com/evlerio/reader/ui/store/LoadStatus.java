package com.evlerio.reader.ui.store;

/**
 * Load state of a store feed.
 */
public enum LoadStatus {
    LOADING_REFRESH,
    LOADING_MORE,
    LOADED,
    NO_MORE,
    ERROR
}
