package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A long press: one pointer held still for the long-press timeout.
 */
public class LongPressGesture extends ViewGesture {

    public interface GestureListener extends ViewGesture.GestureListener {
        void onLongPress(View view, PointF point);
    }

    private final PointF mDownPoint = new PointF();
    private long mDownTime = 0;
    private boolean mDown = false;
    private Runnable mPendingCheck = null;

    @Override
    protected void doRestart(View view, boolean forceStop) {
        mDown = false;
        mPendingCheck = null;
    }

    @Override
    protected void doDetect(final View view, MotionEvent event, boolean handled, final ViewGesture.GestureListener listener) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownPoint.set(event.getX(), event.getY());
            mDownTime = event.getEventTime();
            mDown = true;
            final Runnable check = new Runnable() {
                @Override
                public void run() {
                    if (mPendingCheck != this || !mDown || !keepDetecting()) {
                        return;
                    }
                    mPendingCheck = null;
                    fire(view, listener);
                }
            };
            mPendingCheck = check;
            view.postDelayed(check, getLongPressTimeout());
            return;
        }
        if (!mDown) {
            return;
        }
        PointF point = new PointF(event.getX(), event.getY());
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL
                || calcDistance(mDownPoint, point) > getScaledTouchSlop(view)) {
            mDown = false;
            mPendingCheck = null;
            keepDetecting(false);
            return;
        }
        if (event.getEventTime() - mDownTime >= getLongPressTimeout()) {
            // The time has come with this event (the posted check may not have run yet).
            mPendingCheck = null;
            fire(view, listener);
            return;
        }
        if (action == MotionEvent.ACTION_UP) {
            mDown = false;
            mPendingCheck = null;
            keepDetecting(false);
        }
    }

    private void fire(View view, ViewGesture.GestureListener listener) {
        mDown = false;
        if (listener instanceof GestureListener) {
            ((GestureListener) listener).onLongPress(view, new PointF(mDownPoint.x, mDownPoint.y));
        }
        keepDetecting(false);
    }
}
