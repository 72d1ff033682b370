package com.evlerio.core.ui;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A tap: one pointer down and up again, not moved past the touch slop and not held as long as a
 * long press.
 */
public class TapGesture extends ViewGesture {

    public interface GestureListener extends ViewGesture.GestureListener {
        void onTap(ViewGesture gesture, View view, PointF point);
    }

    private final PointF mDownPoint = new PointF();
    private long mDownTime = 0;
    private boolean mDown = false;

    @Override
    protected void doRestart(View view, boolean forceStop) {
        mDown = false;
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean handled, ViewGesture.GestureListener listener) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownPoint.set(event.getX(), event.getY());
            mDownTime = SystemClock.uptimeMillis();
            mDown = true;
            return;
        }
        if (!mDown) {
            return;
        }
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
            keepDetecting(false);
            return;
        }
        PointF point = new PointF(event.getX(), event.getY());
        if (calcDistance(mDownPoint, point) > getScaledTouchSlop(view)) {
            keepDetecting(false);
            return;
        }
        if (action == MotionEvent.ACTION_UP) {
            mDown = false;
            if (event.getEventTime() - event.getDownTime() >= getLongPressTimeout()) {
                keepDetecting(false);
                return;
            }
            if (listener instanceof GestureListener) {
                ((GestureListener) listener).onTap(this, view, point);
            }
        }
    }
}
