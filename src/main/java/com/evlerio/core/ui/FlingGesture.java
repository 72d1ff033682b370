package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * A fling: the pointer leaves the screen moving at least the minimum velocity (pixels per
 * second). Reports the lift point and the velocity.
 */
public class FlingGesture extends ViewGesture {

    public interface GestureListener extends ViewGesture.GestureListener {
        void onFling(ViewGesture gesture, View view, PointF point, PointF velocity);
    }

    private VelocityTracker mTracker = null;
    private float mMinVelocity = -1;

    public void setMinVelocity(float minVelocity) {
        mMinVelocity = minVelocity;
    }

    @Override
    protected void doRestart(View view, boolean forceStop) {
        if (mTracker != null) {
            mTracker.clear();
        }
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean handled, ViewGesture.GestureListener listener) {
        if (mTracker == null) {
            mTracker = VelocityTracker.obtain();
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTracker.clear();
        }
        mTracker.addMovement(event);
        if (action == MotionEvent.ACTION_CANCEL) {
            mTracker.clear();
            return;
        }
        if (action != MotionEvent.ACTION_UP) {
            return;
        }
        mTracker.computeCurrentVelocity(1000);
        PointF velocity = new PointF(mTracker.getXVelocity(), mTracker.getYVelocity());
        mTracker.clear();
        float min = mMinVelocity >= 0 ? mMinVelocity : getScaledMinFlingVelocity(view);
        if (Math.hypot(velocity.x, velocity.y) < min) {
            return;
        }
        if (listener instanceof GestureListener) {
            ((GestureListener) listener).onFling(this, view, new PointF(event.getX(), event.getY()), velocity);
        }
    }
}
