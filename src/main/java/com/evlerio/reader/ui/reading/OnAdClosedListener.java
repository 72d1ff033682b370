/*
 * A callback with one no-argument method, onAdClosed, and no result.
 */
package com.evlerio.reader.ui.reading;

public interface OnAdClosedListener {
    public void onAdClosed();
}
