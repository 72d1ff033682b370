package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A turn of two pointers. It starts once the line between them has turned more than the rotate
 * slop and then reports each turn, in degrees, against the last report.
 */
public class RotateGesture extends ViewGesture {
    private static final float ROTATE_SLOP = 10;

    public interface GestureListener extends ViewGesture.GestureListener {
        void onRotate(View view, PointF pivot, float degree);
    }

    private float mStartAngle = Float.NaN;
    private float mLastAngle = Float.NaN;
    private boolean mRotating = false;

    @Override
    protected void doRestart(View view, boolean forceStop) {
        mStartAngle = Float.NaN;
        mLastAngle = Float.NaN;
        mRotating = false;
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean handled, ViewGesture.GestureListener listener) {
        int action = event.getActionMasked();
        if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_POINTER_UP) {
            mStartAngle = Float.NaN;
            return;
        }
        float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        if (Float.isNaN(mStartAngle)) {
            mStartAngle = angle;
            mLastAngle = angle;
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return;
        }
        if (!mRotating) {
            if (Math.abs(UiUtils.normalizeDegree(angle - mStartAngle, -180, 180)) <= ROTATE_SLOP) {
                return;
            }
            mRotating = true;
        }
        float delta = UiUtils.normalizeDegree(angle - mLastAngle, -180, 180);
        if (delta == 0) {
            return;
        }
        mLastAngle = angle;
        PointF pivot = new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
        if (listener instanceof GestureListener) {
            ((GestureListener) listener).onRotate(view, pivot, delta);
        }
    }
}
