package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A drag. It starts once the pointer has moved past the translate slop in an allowed direction
 * and then reports each step of at least the minimum step: the current point and the offset
 * since the last report (since the start for the first one). With more than one pointer down it
 * follows the first pointer; when that one lifts, the next one down is followed from where it is.
 * <br />
 * Directions are angles in degrees, clockwise from the x axis (0 right, 90 down). The detect
 * order is how many ways the allowed range counts: 1 the range itself, 2 also the opposite way.
 */
public class TranslateGesture extends ViewGesture {

    public interface GestureListener extends ViewGesture.GestureListener {
        void onTranslate(ViewGesture gesture, View view, PointF point, PointF offset);
    }

    private final PointF mStartPoint = new PointF();
    private final PointF mLastPoint = new PointF();
    private boolean mStarted = false;
    private int mPointerId = 0;
    private boolean mTranslating = false;
    private int mTranslateSlop = -1;
    private float mMinStep = 0;
    private float mMinAngle = -180;
    private float mMaxAngle = 180;
    private int mDetectOrder = 2;

    public void setTranslateSlop(float slop) {
        mTranslateSlop = Math.round(slop);
    }

    public void setMinStep(float minStep) {
        mMinStep = minStep;
    }

    public void setMinAngle(float minAngle) {
        mMinAngle = minAngle;
    }

    public void setMaxAngle(float maxAngle) {
        mMaxAngle = maxAngle;
    }

    public void setDetectOrder(int order) {
        mDetectOrder = Math.max(1, order);
    }

    public boolean isTranslating() {
        return mTranslating;
    }

    @Override
    protected void doRestart(View view, boolean forceStop) {
        mStarted = false;
        mTranslating = false;
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean handled, ViewGesture.GestureListener listener) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || !mStarted) {
            mPointerId = event.getPointerId(0);
            mStartPoint.set(event.getX(), event.getY());
            mLastPoint.set(mStartPoint);
            mStarted = true;
            return;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            return;
        }
        if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == mPointerId) {
            // The followed pointer lifts: the next one goes on from here, without a jump.
            int next = event.getActionIndex() == 0 ? 1 : 0;
            float dx = event.getX(next) - event.getX(event.getActionIndex());
            float dy = event.getY(next) - event.getY(event.getActionIndex());
            mPointerId = event.getPointerId(next);
            mStartPoint.offset(dx, dy);
            mLastPoint.offset(dx, dy);
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return;
        }
        int index = Math.max(0, event.findPointerIndex(mPointerId));
        PointF point = new PointF(event.getX(index), event.getY(index));
        if (!mTranslating) {
            float dx = point.x - mStartPoint.x;
            float dy = point.y - mStartPoint.y;
            int slop = mTranslateSlop >= 0 ? mTranslateSlop : getScaledTouchSlop(view);
            if (Math.hypot(dx, dy) <= slop) {
                return;
            }
            if (!isAllowed(dx, dy)) {
                keepDetecting(false);
                return;
            }
            mTranslating = true;
            mLastPoint.set(point);
            if (listener instanceof GestureListener) {
                ((GestureListener) listener).onTranslate(this, view, point, new PointF(dx, dy));
            }
            return;
        }
        PointF offset = new PointF(point.x - mLastPoint.x, point.y - mLastPoint.y);
        if (Math.hypot(offset.x, offset.y) < mMinStep || (offset.x == 0 && offset.y == 0)) {
            return;
        }
        mLastPoint.set(point);
        if (listener instanceof GestureListener) {
            ((GestureListener) listener).onTranslate(this, view, point, offset);
        }
    }

    private boolean isAllowed(float dx, float dy) {
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        for (int i = 0; i < mDetectOrder; ++i) {
            float a = UiUtils.normalizeDegree(angle + i * 360f / mDetectOrder, mMinAngle, mMinAngle + 360);
            if (a <= mMaxAngle) {
                return true;
            }
        }
        return false;
    }
}
