package com.evlerio.reader.ui.general.recyclerview;

/**
 * Receives the adapter positions (both inclusive) of items that have just become visible.
 */
public interface ItemExposureListener {
    void onExposure(int firstPosition, int lastPosition);
}
