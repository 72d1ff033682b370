package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pinch with two pointers. It starts once their distance has changed by more than the scale
 * slop and then reports each change of at least the minimum step as a factor against the last
 * report, around the middle of the pointers.
 */
public class ScaleGesture extends ViewGesture {

    public interface GestureListener extends ViewGesture.GestureListener {
        void onScale(ViewGesture gesture, View view, PointF pivot, float factor);
    }

    private float mScaleSlop = -1;
    private float mMinStep = 0;
    private float mStartDistance = 0;
    private float mLastDistance = 0;
    private boolean mScaling = false;

    public void setScaleSlop(float slop) {
        mScaleSlop = slop;
    }

    public void setMinStep(float minStep) {
        mMinStep = minStep;
    }

    @Override
    protected void doRestart(View view, boolean forceStop) {
        mStartDistance = 0;
        mLastDistance = 0;
        mScaling = false;
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean handled, ViewGesture.GestureListener listener) {
        int action = event.getActionMasked();
        if (event.getPointerCount() < 2) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mScaling = false;
            }
            mStartDistance = 0;
            return;
        }
        float distance = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
        if (action == MotionEvent.ACTION_POINTER_DOWN || mStartDistance <= 0) {
            mStartDistance = distance;
            mLastDistance = distance;
            return;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            mStartDistance = 0;
            return;
        }
        if (action != MotionEvent.ACTION_MOVE || distance <= 0 || mLastDistance <= 0) {
            return;
        }
        if (!mScaling) {
            float slop = mScaleSlop >= 0 ? mScaleSlop : getScaledTouchSlop(view);
            if (Math.abs(distance - mStartDistance) <= slop) {
                return;
            }
            mScaling = true;
        }
        float factor = distance / mLastDistance;
        if (Math.abs(factor - 1) < mMinStep) {
            return;
        }
        mLastDistance = distance;
        PointF pivot = new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
        if (listener instanceof GestureListener) {
            ((GestureListener) listener).onScale(this, view, pivot, factor);
        }
    }
}
