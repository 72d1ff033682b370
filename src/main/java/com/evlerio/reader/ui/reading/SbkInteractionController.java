/*
 * Handles touch input and menus for SBK reading on top of ReadingInteractionController. When it
 * becomes active, it pushes a gesture that sends touches to the zoom detector of the current
 * page's DocPageView and holds detection while that detector has a gesture in progress. A
 * ComicMenu serves as the reading menu and supplies its top, bottom and side-button views.
 */
package com.evlerio.reader.ui.reading;

import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.common.ui.PopupsController;

public class SbkInteractionController extends ReadingInteractionController {
    private ComicMenu mComicMenu;

    public SbkInteractionController(ManagedContextBase context, ReadingFeature feature, ReadingView view) {
        super(context, feature, view);
    }

    @Override
    protected void onActive(boolean active) {
        if (active) {
            // The gesture is pushed before the superclass handles activation. Nothing is pushed or
            // removed here when active is false.
            this.mReadingFeature.pushReadingGesture(new ViewGesture() {
                @Override
                protected void doRestart(View view, boolean viaMouse) {
                    ViewGestureDetector zoomDetector;
                    // Skipped while quitting or when the page has no zoom detector. The cast
                    // assumes the current page view is a DocPageView.
                    if (!SbkInteractionController.this.mReadingFeature.isQuiting() && (zoomDetector = ((DocPageView) SbkInteractionController.this.mReadingFeature.getCurrentPage().getPageView()).getZoomDetector()) != null) {
                        zoomDetector.reset(view);
                    }
                }

                @Override
                protected void doDetect(View view, MotionEvent e, boolean viaMouse, ViewGesture.GestureListener listener) {
                    ViewGestureDetector zoomDetector;
                    if (!SbkInteractionController.this.mReadingFeature.isQuiting() && (zoomDetector = ((DocPageView) SbkInteractionController.this.mReadingFeature.getCurrentPage().getPageView()).getZoomDetector()) != null) {
                        zoomDetector.onTouch(view, e);
                        // Detection stays held while the zoom detector reports a held gesture and
                        // is released once it reports none.
                        holdDetecting(zoomDetector.getHoldDetectingGesture() != null);
                    }
                }
            });
        }
        super.onActive(active);
    }

    @Override
    protected PopupsController newReadingMenu() {
        // The three view getters below use mComicMenu, so newReadingMenu must run before any of
        // them is called.
        this.mComicMenu = new ComicMenu(getContext());
        return this.mComicMenu;
    }

    @Override
    protected View getTopView() {
        return this.mComicMenu.getTopView();
    }

    @Override
    protected View getBottomView() {
        return this.mComicMenu.getBottomView();
    }

    @Override
    protected View getSideButtonView() {
        return this.mComicMenu.getSideButtonView();
    }
}
