/*
 * Visibility controls for the callout anchor overlay: animated show and hide, immediate hide, and
 * marking one anchor as active.
 */
package com.evlerio.reader.ui.reading;

public interface MultiCalloutTopLayerAssistant {
    public void showTopLayer();

    public void hideTopLayer();

    public void forceHideTopLayer();

    public void showActiveCalloutAnchor(int pos);
}
