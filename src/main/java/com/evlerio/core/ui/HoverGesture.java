/*
 * Detects a single pointer resting within touch slop and reports it repeatedly through onHover.
 * doDetect anchors on the first motion and posts a DoCheckHover after the timeout; moving beyond
 * slop re-anchors and reposts. When the check fires, it dispatches a copy of the latest motion as
 * ACTION_MOVE. A motion handled in doDetect during that dispatch calls onHover, re-anchors and
 * schedules the next check after the repeat interval. Only the runnable held in mPendingCheck
 * acts, so replacing or clearing that field cancels older posts.
 */
package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class HoverGesture extends ViewGesture {

    private MotionEvent mFirstMotion = null;
    private MotionEvent mLastMotion = null;
    private int mTimeout = (int) (1.5f * UiUtils.getLongPressTimeout());
    private int mRepeatCount = 0;
    /**
     * Copies the default timeout's value once; later setTimeout calls do not change it.
     */
    private int mRepeatInterval = mTimeout;
    private DoCheckHover mPendingCheck = null;
    private boolean mCheckHover = false;

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int val) {
        mTimeout = val;
    }

    public int getRepeatInterval() {
        return mRepeatInterval;
    }

    public void setRepeatInterval(int val) {
        mRepeatInterval = val;
    }

    @Override
    protected void doRestart(View view, boolean successful) {
        // These copies were obtained by this class, so it recycles them.
        if (mFirstMotion != null) {
            mFirstMotion.recycle();
            mFirstMotion = null;
        }
        if (mLastMotion != null) {
            mLastMotion.recycle();
            mLastMotion = null;
        }
        mPendingCheck = null;
        mCheckHover = false;
        mRepeatCount = 0;
    }

    @Override
    protected void doDetect(View view, MotionEvent motion, boolean handled, ViewGesture.GestureListener listener) {
        if (!(listener instanceof HoverGesture.GestureListener)) {
            keepDetecting(false);
            mPendingCheck = null;
            return;
        }
        GestureListener gestureListener = (GestureListener) listener;

        // More than one pointer ends detection, and clearing mPendingCheck turns any posted check
        // into a no-op.
        if (motion.getPointerCount() > 1) {
            keepDetecting(false);
            mPendingCheck = null;
            return;
        }

        if (mFirstMotion == null) {
            // The incoming event may be reused after dispatch, so a copy without history is kept.
            mFirstMotion = MotionEvent.obtainNoHistory(motion);
            mPendingCheck = new DoCheckHover(view);
            view.postDelayed(mPendingCheck, mTimeout);
            return;
        }

        if (mLastMotion != null) {
            mLastMotion.recycle();
            mLastMotion = null;
        }

        mLastMotion = MotionEvent.obtainNoHistory(motion);

        float distance = calcDistance(
                new PointF(mFirstMotion.getRawX(), mFirstMotion.getRawY()),
                new PointF(mLastMotion.getRawX(), mLastMotion.getRawY()));
        // Movement beyond slop resets the repeat count and restarts the wait from the new
        // position.
        if (distance > getScaledTouchSlop(view)) {
            mRepeatCount = 0;
            mFirstMotion.recycle();
            mFirstMotion = mLastMotion;
            mLastMotion = null;
            mPendingCheck = new DoCheckHover(view);
            view.postDelayed(mPendingCheck, mTimeout);
            return;
        }

        // Outside a check's synthetic dispatch, motions within slop only update mLastMotion.
        if (!mCheckHover) { return; }
        PointF location = new PointF(mLastMotion.getX(0), mLastMotion.getY(0));
        gestureListener.onHover(view, location, mRepeatCount++);
        mFirstMotion.recycle();
        mFirstMotion = mLastMotion;
        mLastMotion = null;
        mPendingCheck = new DoCheckHover(view);
        view.postDelayed(mPendingCheck, mRepeatInterval);
    }

    public interface GestureListener extends ViewGesture.GestureListener {

        void onHover(View view, PointF location, int repeatCount);

    }

    private class DoCheckHover implements Runnable {
        private final View mView;

        public DoCheckHover(View view) {
            mView = view;
        }

        @Override
        public void run() {
            // Stale runnables stay queued on the view, so this identity check is what cancels
            // them.
            if (mPendingCheck != this) { return; }
            if (!mView.isInTouchMode()) { return; }
            mPendingCheck = null;
            MotionEvent motion = null;
            if (mLastMotion != null) {
                motion = mLastMotion;
            } else {
                motion = mFirstMotion;
            }
            if (!keepDetecting() || motion == null) { return; }
            // A finished or cancelled gesture gets no hover.
            if (motion.getActionMasked() == MotionEvent.ACTION_UP ||
                    motion.getActionMasked() == MotionEvent.ACTION_CANCEL) { return; }
            mCheckHover = true;
            motion = MotionEvent.obtainNoHistory(motion);
            motion.setAction(MotionEvent.ACTION_MOVE);
            mView.dispatchTouchEvent(motion);
            motion.recycle();
            mCheckHover = false;
        }
    }

}
