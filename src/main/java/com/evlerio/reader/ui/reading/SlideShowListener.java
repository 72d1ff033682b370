/*
 * Callback that receives the old and new index of the shown frame.
 */
package com.evlerio.reader.ui.reading;

public interface SlideShowListener {
    void onShowingFrameChanged(int oldIndex, int newIndex);
}
