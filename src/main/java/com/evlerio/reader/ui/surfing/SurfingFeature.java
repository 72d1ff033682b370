/*
 * Operations the surfing shell exposes to the pages it hosts. These cover locking tab switching
 * and showing, hiding, enabling or disabling the surfing bar. They also cover pushing and popping
 * views, blur transitions, gestures, tab tracking and scrolling back to the top.
 */
package com.evlerio.reader.ui.surfing;

import android.view.View;

import com.evlerio.core.app.Feature;
import com.evlerio.core.app.Navigating;
import com.evlerio.core.ui.ViewGesture;

public interface SurfingFeature extends Feature, Navigating {
    void lockSwitch();
    void unlockSwitch();

    boolean isSurfingBarVisible();

    void hideSurfingBar();
    void showSurfingBar();

    void logTabTrack(boolean isTabStart, String tabName);
    void backToTopSmoothly();

    void enableSurfingBar();
    void disableSurfingBar();

    void pushView(View view);

    void popView(View view);

    void blurIn(View view, boolean show, Runnable finish);

    void blurOut(View view, Runnable finish);

    void pushSurfingGesture(ViewGesture g);

    boolean onPersonalTab();
}
