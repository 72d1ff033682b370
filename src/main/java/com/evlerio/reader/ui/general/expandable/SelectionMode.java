package com.evlerio.reader.ui.general.expandable;

/**
 * Whether one item (Radio) or many (Multiple) may be chosen at a time.
 */
public enum SelectionMode {
    Radio,
    Multiple
}
