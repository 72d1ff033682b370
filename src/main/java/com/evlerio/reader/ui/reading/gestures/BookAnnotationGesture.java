/*
 * Drives a panel through BookAnnotationGestureListener by dragging. A TranslateGesture starts and
 * feeds a drag, a FlingGesture ends it with a velocity, and a plain lift ends it with a
 * show-or-hide flag. mDragging is the shared state: the first translate step sets it, and a fling,
 * a lift or a restart clears it. doIntercept decides whether to claim the stream before passing
 * every event to doDetect, and doRestart resets mDragging and reconfigures the translate detector
 * for a new stream.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.FlingGesture;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.general.ReaderUi;

public class BookAnnotationGesture extends ViewGesture {
    private final TranslateGesture mTranslateGesture = new TranslateGesture();
    private final FlingGesture mFlingGesture = new FlingGesture();
    private final BookAnnotationGesture.BookAnnotationGestureListener mListener;
    private boolean mDragging = false;

    public BookAnnotationGesture(BookAnnotationGesture.BookAnnotationGestureListener listener) {
        this.mListener = listener;
    }

    protected void doIntercept(View view, MotionEvent motionEvent, boolean forceMode, GestureListener listener) {
        // Touches within 23 dip of the left edge are held for this gesture. Other touches are
        // released unless the panel is showing or a drag is already running.
        if (motionEvent.getX() < UiUtils.dip2px(view.getContext(), 23.0F)) {
            this.holdDetecting(true);
        } else if (!this.mListener.isShowing() && !this.mDragging) {
            this.keepDetecting(false);
        }

        this.doDetect(view, motionEvent, forceMode, listener);
    }

    public void doDetect(View view, MotionEvent motionEvent, boolean forceMode, GestureListener listener) {
        // Fling is checked before translation, so a fast lift during a drag ends it with the
        // velocity and sets breakDetecting, which the check below then sees.
        this.mFlingGesture.detect(view, motionEvent, forceMode, new FlingGesture.GestureListener() {
            public void onTouchDown(View view, PointF downPoint) {
            }

            public void onTouchUp(View view, PointF upPoint) {
            }

            public void onTouchCancel(View view, PointF cancelPoint) {
            }

            public void onFling(ViewGesture viewGesture, View view, PointF point, PointF velocity) {
                if (BookAnnotationGesture.this.mDragging) {
                    BookAnnotationGesture.this.mListener.onGestureEnd(velocity);
                    BookAnnotationGesture.this.mDragging = false;
                    BookAnnotationGesture.this.breakDetecting(true);
                }

            }
        });
        if (this.mDragging) {
            // Returns once the fling callback has ended the drag, so the same event reaches
            // neither the lift branch nor the translator.
            if (this.breakDetecting()) {
                return;
            }

            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                // A lift with no fling passes the inverse of isShowing(): a showing panel gets
                // false and a hidden one gets true.
                this.mListener.onGestureEnd(!this.mListener.isShowing());
                this.mDragging = false;
                return;
            }
        }

        this.mTranslateGesture.detect(view, motionEvent, forceMode, new TranslateGesture.GestureListener() {
            public void onTouchDown(View view, PointF downPoint) {
            }

            public void onTouchUp(View view, PointF upPoint) {
            }

            public void onTouchCancel(View view, PointF cancelPoint) {
            }

            public void onTranslate(ViewGesture viewGesture, View view, PointF point, PointF step) {
                // The first translate step only starts the drag and claims the stream, and its
                // step is not forwarded. Later steps go to onGestureRepeat as dx and dy.
                if (!BookAnnotationGesture.this.mDragging) {
                    if (BookAnnotationGesture.this.mListener.isShowing()) {
                        BookAnnotationGesture.this.mDragging = true;
                        BookAnnotationGesture.this.holdDetecting(true);
                        BookAnnotationGesture.this.breakDetecting(true);
                        BookAnnotationGesture.this.mListener.onGestureStart();
                    } else if (!BookAnnotationGesture.this.mListener.isShowing()) {
                        BookAnnotationGesture.this.mDragging = true;
                        BookAnnotationGesture.this.holdDetecting(true);
                        BookAnnotationGesture.this.breakDetecting(true);
                        BookAnnotationGesture.this.mListener.onGestureStart();
                    }
                } else if (BookAnnotationGesture.this.mDragging) {
                    BookAnnotationGesture.this.mListener.onGestureRepeat(step.x, step.y);
                }

            }
        });
    }

    public void doRestart(View view, boolean forceMode) {
        this.mDragging = false;
        // The translator is restarted when forced or when it has stopped detecting; otherwise its
        // current detection carries on.
        this.mTranslateGesture.restart(view, forceMode || !this.mTranslateGesture.keepDetecting());
        this.mTranslateGesture.setTranslateSlop((float) ReaderUi.getScaledPagingTouchSlop(view.getContext()));
        this.mTranslateGesture.setMinStep(0.0F);
        // The -30 to 30 angle window limits which translations count, unlike the 45 to 135 window
        // in BrightnessGesture.
        this.mTranslateGesture.setMinAngle(-30.0F);
        this.mTranslateGesture.setMaxAngle(30.0F);
        this.mTranslateGesture.setDetectOrder(1);
        this.mFlingGesture.restart(view, forceMode);
    }

    public interface BookAnnotationGestureListener {
        boolean isShowing();

        void onGestureStart();

        void onGestureRepeat(float dx, float dy);

        void onGestureEnd(boolean show);

        void onGestureEnd(PointF velocity);
    }
}
