package com.evlerio.reader.ui.general.expandable;

/**
 * How a list shows its items: for reading (Normal) or for choosing some to act on (Edit).
 */
public enum ViewMode {
    Normal,
    Edit
}
