package com.evlerio.reader.ui;

/**
 * Page and popup navigation of the reader's screens: the same feature as the home screen's
 * {@link com.evlerio.home.FrameFeature}, under the name the reader's code asks for.
 */
public interface FrameFeature extends com.evlerio.home.FrameFeature {
}
