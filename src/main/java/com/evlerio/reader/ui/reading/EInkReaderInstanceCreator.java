/*
 * Builds the e-ink versions of the reading sub-controllers, the comment loading view and two tap
 * gestures, returning a new object on every call. The two gestures split the page by the same
 * geometry. A tap in the top quarter of the reading height, or inside the centre rectangle given
 * by the reading feature's menu margin, opens the menu. A tap anywhere else turns the page.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.ClickGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.general.LoadingRectangleView;
import com.evlerio.reader.ui.reading.gestures.ClickTurnPageGesture;
import com.evlerio.reader.ui.reading.gestures.MenuGesture;

/**
 * Creates the E-Ink variants of reader controllers, views and gestures.
 */

public class EInkReaderInstanceCreator implements IReaderInstanceCreator {

    public EInkReaderInstanceCreator() {
    }

    @Override
    public AutoPageTurningBaseController createAutoPageDownController(ManagedContextBase context, ReadingView readingView) {
        return new AutoPageTurningControllerEInk(context);
    }

    @Override
    public Controller createPrefsControllerController(ManagedContextBase context) {
        return new ReadingPrefsControllerEink(context);
    }

    @Override
    public View createCommentLoadingView(Context context) {
        return new LoadingRectangleView(context);
    }

    @Override
    public SelectionBarController createSelectionBarController(ManagedContextBase context, SelectionBarController.OnCommandListener listener) {
        return new EinkSelectedTextBarController(context, listener);
    }

    @Override
    public SelectionBarController createSelectedAnnotationBarController(ManagedContextBase context, SelectionBarController.OnCommandListener listener) {
        return new EInkSelectedAnnotationBarController(context, listener);
    }

    @Override
    public SearchTextControllerBase createReadingSearchController(ManagedContextBase context, SearchTextControllerBase.Listener listener) {
        return new EInkSearchTextController(context, listener);
    }

    @Override
    public ClickTurnPageGesture createReadingClickTurnPageGesture(final ReadingFeature readingFeature) {
        return new ClickTurnPageGesture(readingFeature) {
            private final RectF mMenuTouchRegion = new RectF();

            @Override
            protected void doDetect(View view, MotionEvent event, boolean firstDetect, final ViewGesture.GestureListener listener) {
                mClickGesture.detect(view, event, firstDetect, new ClickGesture.GestureListener() {
                    @Override
                    public void onClick(ViewGesture gesture, View view, PointF startPoint, int tapCount) {
                        // Taps do nothing while the feature is in take-note mode.
                        if (readingFeature.getTakeNoteMode()) {
                            return;
                        }

                        final int width = readingFeature.getReadingWidth();
                        final int height = readingFeature.getReadingHeight();
                        // The top strip spans the view width and a quarter of the reading height;
                        // taps there end this gesture and are left to the menu gesture, which
                        // opens the menu for the same strip.
                        mMenuTouchRegion.set(0, 0, view.getWidth(), height / 4);
                        if (mMenuTouchRegion.contains(startPoint.x, startPoint.y)) {
                            keepDetecting(false);
                            return;
                        }

                        Rect menuMargin = mReadingFeature.getMenuMargin();
                        // The centre rectangle is the view inset by the menu margin on each side,
                        // so a 1080-wide view with a 308 margin keeps x from 308 to 772; taps
                        // inside it are also left for the menu.
                        mCenterRegion.set(menuMargin.left, menuMargin.top, view.getWidth() - menuMargin.right, view.getHeight() - menuMargin.bottom);
                        if (mCenterRegion.contains(startPoint.x, startPoint.y)) {
                            keepDetecting(false);
                            return;
                        }

                        // Outside both regions, right-hand mode splits by x: the left two sevenths
                        // of the reading width page up, and the rest pages down. Example: width
                        // 1000 gives 1000 / 7 = 142, times 2 = 284, so a tap at x 200 pages up and
                        // one at x 600 pages down. In left-hand mode every side tap pages down.
                        if (!mReadingFeature.inLeftHandMode()) {
                            if (startPoint.x < width / 7 * 2) {
                                mReadingFeature.pageUpSmoothly(startPoint, null, null);
                                breakDetecting(true);
                            } else {
                                mReadingFeature.pageDownSmoothly(startPoint, null, null);
                                breakDetecting(true);
                            }
                        } else {
                            mReadingFeature.pageDownSmoothly(startPoint, null, null);
                            breakDetecting(true);
                        }
                        keepDetecting(false);
                    }

                    @Override
                    public void onTouchCancel(View view, PointF startPoint) {
                    }

                    @Override
                    public void onTouchDown(View view, PointF downPoint) {
                    }

                    @Override
                    public void onTouchUp(View view, PointF upPoint) {
                    }

                });
            }
        };
    }

    @Override
    public MenuGesture createReadingMenuGesture(ReadingFeature readingFeature) {
        return new MenuGesture(readingFeature) {
            private final RectF mMenuTouchRegion = new RectF();

            @Override
            protected void doDetect(final View view, final MotionEvent event, final boolean firstDetect, final ViewGesture.GestureListener listener) {
                // Only a menu listener can receive onShowMenu, so any other listener ends
                // detection at once.
                if (!(listener instanceof MenuGesture.GestureListener)) {
                    keepDetecting(false);
                    return;
                }
                final MenuGesture.GestureListener menuGestureListener = (MenuGesture.GestureListener) listener;
                mClickGesture.detect(view, event, firstDetect, new ClickGesture.GestureListener() {
                    @Override
                    public void onClick(final ViewGesture gesture, View view, PointF startPoint, int tapCount) {
                        final int height = readingFeature.getReadingHeight();
                        mMenuTouchRegion.set(0, 0, view.getWidth(), height / 4);

                        Rect menuMargin = mReadingFeature.getMenuMargin();
                        mCenterRegion.set(menuMargin.left, menuMargin.top, view.getWidth() - menuMargin.right, view.getHeight() - menuMargin.bottom);
                        // Either region opens the menu and breaks detection; a tap elsewhere
                        // leaves this gesture's state to the inner click detector.
                        if (mCenterRegion.contains(startPoint.x, startPoint.y) || mMenuTouchRegion.contains(startPoint.x, startPoint.y)) {
                            menuGestureListener.onShowMenu();
                            breakDetecting();
                        }
                    }

                    @Override
                    public void onTouchCancel(View view, PointF startPoint) {
                    }

                    @Override
                    public void onTouchDown(View view, PointF downPoint) {
                    }

                    @Override
                    public void onTouchUp(View view, PointF upPoint) {
                    }

                });
                // Detection goes on only while both this gesture and the inner click detector
                // still want events, and touch-up is delayed only when the feature supports zoom.
                keepDetecting(keepDetecting() && mClickGesture.keepDetecting());
                delayTouchUp(mReadingFeature.supportsZoom());
            }
        };
    }
}
