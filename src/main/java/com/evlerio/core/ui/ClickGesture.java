package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * One or more taps in a row at about the same place (a double click for 2). While more taps are
 * awaited the touch-up is held back ({@link #delayTouchUp()}); the gesture then goes on into the
 * next touch stream unless that stream is force-stopped.
 */
public class ClickGesture extends ViewGesture {

    public interface GestureListener extends ViewGesture.GestureListener {
        void onClick(ViewGesture gesture, View view, PointF point, int clicks);
    }

    private final int mClicks;
    private final PointF mFirstPoint = new PointF();
    private final PointF mDownPoint = new PointF();
    private int mCount = 0;
    private long mLastUpTime = 0;
    private boolean mDown = false;

    public ClickGesture() {
        this(1);
    }

    public ClickGesture(int clicks) {
        mClicks = Math.max(1, clicks);
    }

    public int getClicks() {
        return mClicks;
    }

    @Override
    protected void doRestart(View view, boolean forceStop) {
        mDown = false;
        if (forceStop) {
            mCount = 0;
        } else if (mCount > 0) {
            // A stream going on from earlier taps.
            delayTouchUp(true);
        }
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean handled, ViewGesture.GestureListener listener) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownPoint.set(event.getX(), event.getY());
            if (mCount > 0 && (event.getEventTime() - mLastUpTime > getDoubleTapTimeout()
                    || calcDistance(mFirstPoint, mDownPoint) > getScaledTouchSlop(view) * 4)) {
                // Too late or too far for the next click: this is a new first one.
                mCount = 0;
            }
            if (mCount == 0) {
                mFirstPoint.set(mDownPoint);
            }
            mDown = true;
            delayTouchUp(mClicks > 1);
            return;
        }
        if (!mDown) {
            return;
        }
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
            fail();
            return;
        }
        PointF point = new PointF(event.getX(), event.getY());
        if (calcDistance(mDownPoint, point) > getScaledTouchSlop(view)) {
            fail();
            return;
        }
        if (action == MotionEvent.ACTION_UP) {
            mDown = false;
            if (event.getEventTime() - event.getDownTime() >= getLongPressTimeout()) {
                fail();
                return;
            }
            mCount++;
            mLastUpTime = event.getEventTime();
            if (mCount >= mClicks) {
                int clicks = mCount;
                mCount = 0;
                delayTouchUp(false);
                if (listener instanceof GestureListener) {
                    ((GestureListener) listener).onClick(this, view, point, clicks);
                }
                keepDetecting(false);
            } else {
                // Waiting for the next tap.
                delayTouchUp(true);
            }
        }
    }

    private void fail() {
        mCount = 0;
        mDown = false;
        delayTouchUp(false);
        keepDetecting(false);
    }
}
