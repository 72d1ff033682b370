/*
 * Controls a slide show over frames found by index or by PointAnchor. Callers start or end the
 * show, step back or forward, and jump to a frame with or without animation. They can also ask for
 * the current frame, the frame count and whether either end is reached, and register
 * SlideShowListener objects for frame changes.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.document.PointAnchor;

public interface SlideShowContext {
    void addSlideShowListener(SlideShowListener listener);

    boolean canFrameBack();

    boolean canFrameForward();

    void endShow();

    void frameBack();

    void frameForward();

    PointAnchor getFrameAnchor(int frameIndex);

    int getFrameCount();

    PointAnchor getShowingFrameAnchor();

    int getShowingFrameIndex();

    boolean isFrameSwitching();

    boolean isShowing();

    boolean reachesFirstFrame();

    boolean reachesLastFrame();

    void rememberShowingFrame();

    void removeSlideShowListener(SlideShowListener listener);

    void showFrame(int frameIndex);

    void showFrame(int frameIndex, boolean animate);

    void showFrame(PointAnchor anchor, boolean animate);

    void showNextFrame();

    void showNextFrame(boolean animate);

    void showPrevFrame();

    void showPrevFrame(boolean animate);

    void startShow();

    void startShow(int frameIndex);
}
