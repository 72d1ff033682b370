package com.evlerio.reader.ui;

/**
 * Page and popup navigation of the reader's screens: the same feature as the home screen's
 * {@link com.evlerio.home.FrameFeature}, under the name the reader's code asks for.
 */
public interface FrameFeature extends com.evlerio.home.FrameFeature {
    /**
     * Pushes a page that keeps its own size (its content view's layout params) over a dimmed
     * screen, sliding in. Hosts without popup pages push it as a normal page.
     */
    default boolean pushPopupPageSmoothly(com.evlerio.core.app.Controller controller, Runnable done) {
        return pushPageSmoothly(controller, done);
    }

    default boolean pushPopupPage(com.evlerio.core.app.Controller controller) {
        return pushPage(controller);
    }
}
