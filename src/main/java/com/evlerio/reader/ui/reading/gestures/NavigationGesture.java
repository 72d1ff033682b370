/*
 * Drives a navigation panel that is opened and closed by horizontal drags with more than one
 * pointer. It reports start, per-move deltas and end to a NavigationListener. A TranslateGesture
 * watches for the opening drag. Once mDragging is set, each later event goes first to a
 * FlingGesture, and a fling or a finger lift ends the drag with an open or closed result. While
 * isShowing() is true, taps are also passed through. Intercepted events take the same path, and
 * doRestart clears mDragging and reconfigures the translate detector.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.FlingGesture;
import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.general.ReaderUi;

public class NavigationGesture extends ViewGesture {
    private final NavigationListener mListener;
    private final TranslateGesture mTranslateGesture = new TranslateGesture();
    private final FlingGesture mFlingGesture = new FlingGesture();
    private final TapGesture mTapGesture = new TapGesture();
    /**
     * True from the qualifying translate until a fling, an ACTION_UP while dragging, or a restart.
     */
    private boolean mDragging = false;

    public NavigationGesture(NavigationListener listener) {
        mListener = listener;
    }

    @Override
    protected void doIntercept(View view, MotionEvent event, boolean interceptStart, ViewGesture.GestureListener l) {
        doDetect(view, event, interceptStart, l);
    }

    @Override
    public void doDetect(final View view, final MotionEvent event, boolean detectStart, ViewGesture.GestureListener l) {
        // While dragging, the fling detector sees the event before the translate and tap
        // detectors.
        if (mDragging) {
            mFlingGesture.detect(view, event, detectStart, new FlingGesture.GestureListener() {
                @Override
                public void onTouchDown(View view, PointF point) {
                }

                @Override
                public void onTouchCancel(View view, PointF point) {
                }

                @Override
                public void onTouchUp(View view, PointF point) {
                }

                @Override
                public void onFling(ViewGesture gesture, View view, PointF from, PointF velocity) {
                    // A positive x velocity ends the drag as opened. Zero or negative velocity
                    // ends it as closed.
                    mListener.onNavigationGestureEnd(Float.compare(velocity.x, 0) > 0);
                    mDragging = false;
                    breakDetecting(true);
                }
            });

            // After a fling sets breakDetecting, the translate and tap detectors skip that event.
            if (breakDetecting()) {
                return;
            }

            // A lift without a fling returns the opposite of the current state: a showing panel
            // ends closed, and a hidden one ends opened.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mListener.onNavigationGestureEnd(!mListener.isShowing());
                mDragging = false;
                return;
            }
        }

        mTranslateGesture.detect(view, event, detectStart, new TranslateGesture.GestureListener() {
            @Override
            public void onTouchDown(View view, PointF point) {
            }

            @Override
            public void onTouchCancel(View view, PointF point) {
            }

            @Override
            public void onTranslate(ViewGesture gesture, View view, PointF translation, PointF delta) {
                // Starting needs more than one pointer, no drag already in progress, and a delta
                // pointing away from the current state: leftward while showing, rightward while
                // hidden. For example, when hidden, delta.x = 12 starts the drag and delta.x = -12
                // is ignored.
                if (event.getPointerCount() > 1 && !mDragging
                        && ((mListener.isShowing() && Float.compare(delta.x, 0) < 0)
                        || (!mListener.isShowing() && Float.compare(delta.x, 0) > 0))) {
                    mDragging = true;
                    holdDetecting(true);
                    breakDetecting(true);
                    mListener.onNavigationGestureStart();
                } else if (mDragging) {
                    mListener.onNavigationGestureRepeat(delta.x, delta.y);
                }
            }

            @Override
            public void onTouchUp(View view, PointF point) {
            }
        });

        // Taps are passed through only while the listener reports the panel as showing.
        if (mListener.isShowing()) {
            mTapGesture.detect(view, event, detectStart, new TapGesture.GestureListener() {

                @Override
                public void onTouchDown(View view, PointF point) {
                }

                @Override
                public void onTouchCancel(View view, PointF point) {
                }

                @Override
                public void onTouchUp(View view, PointF point) {
                }

                @Override
                public void onTap(ViewGesture gesture, View view, PointF point) {
                    mListener.onTap(gesture, view, point);
                }
            });
        }
    }

    @Override
    public void doRestart(View view, boolean clearHistory) {
        mDragging = false;
        // The translate gesture is reconfigured on every restart. It uses the paging slop, a
        // minimum step of 0 so every move is reported, and angle limits of -30 to 30 both ways
        // (rightward opens, leftward closes).
        mTranslateGesture.restart(view, clearHistory || !mTranslateGesture.keepDetecting());
        mTranslateGesture.setTranslateSlop(ReaderUi.getScaledPagingTouchSlop(view.getContext()));
        mTranslateGesture.setMinStep(0f);
        mTranslateGesture.setMinAngle(-30f);
        mTranslateGesture.setMaxAngle(30f);
        mTranslateGesture.setDetectOrder(2);

        mTapGesture.restart(view, clearHistory);

        mFlingGesture.restart(view, clearHistory);
    }

    /**
     * isShowing() is queried during detection to decide the allowed drag direction, whether taps
     * are watched, and the result when the finger lifts.
     */
    public interface NavigationListener {
        boolean isShowing();
        void onTap(ViewGesture gesture, View view, PointF point);
        void onNavigationGestureStart();
        /**
         * isOpened is true after a rightward fling, or after a plain lift when the panel wasn't
         * showing.
         */
        void onNavigationGestureEnd(boolean isOpened);
        void onNavigationGestureRepeat(float dx, float dy);
    }
}
