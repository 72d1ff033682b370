package com.evlerio.reader.common.ui;

/**
 * How the system bars are shown: docked beside the content, floating over it, or hidden.
 */
public enum SystemUiMode {
    DOCK,
    FLOAT,
    GONE
}
