/*
 * Recognizes a one-finger downward drag and streams it to an OnMarkPageDetectorListener as start,
 * move and end callbacks. doDetect stores a copy of the down event, the last position and a move
 * count. Once the finger passes the paging touch slop, the line from the down point must pass
 * UiUtils.isLineBetween(75, 105) with a positive y distance. The third such qualifying move starts
 * the mark. Intercepted events follow the same path, and doRestart ends any running mark and
 * resets all tracking state, recycling the stored down event.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.reading.DocPageLayout;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class MarkPageGesture extends ViewGesture {
    private final ReadingFeature mReadingFeature;
    private float mLastX;
    private float mLastY;
    /**
     * Recomputed on every event as the squared paging slop, so distances are compared without
     * taking a square root.
     */
    private int mTouchSlopSquare;
    /**
     * True once the mark has started. From then on, every move is reported through onMarkPage.
     */
    private boolean mbIsScrolled = false;
    private OnMarkPageDetectorListener mListener;
    /**
     * A copy made on ACTION_DOWN, owned by this gesture and recycled in doRestart.
     */
    private MotionEvent mDownEvent;
    private long mDownTime = 0;
    private int mMovePointsCount = 0;
    /**
     * Starts at -1 and counts qualifying moves past the slop. The mark starts when the count
     * exceeds 1: -1 becomes 0, then 1, then 2 on the third move.
     */
    private int mDetectedCount = -1;

    public MarkPageGesture(ReadingFeature feature, OnMarkPageDetectorListener listener) {
        mReadingFeature = feature;
        mListener = listener;
    }

    @Override
    public void doDetect(View view, MotionEvent event, boolean detectStart, GestureListener l) {
        // Any of these states rules the gesture out for the whole event, before any tracking state
        // is touched.
        if (mReadingFeature.getPageLayout() == DocPageLayout.TOP_TO_BOTTOM ||
                mReadingFeature.inFixedMode() ||
                !mReadingFeature.getCurrentPageDrawable().getStuffingBounds().isEmpty() ||
                mReadingFeature.getCurrentPageAnchor().isEmpty()) {
            keepDetecting(false);
            return;
        }

        mTouchSlopSquare = UiUtils.getScaledPagingTouchSlop(view.getContext()) * UiUtils.getScaledPagingTouchSlop(view.getContext());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                keepDetecting(true);
                mLastX = event.getX();
                mLastY = event.getY();
                mMovePointsCount = 0;
                // obtain() makes a copy of the event so it can be read on later moves. The copy
                // must be recycled, which doRestart does.
                mDownEvent = MotionEvent.obtain(event);
                mDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownEvent == null) {
                    return;
                }

                // A finger held still past the long-press timeout before its first move stops this
                // detection.
                if (mMovePointsCount == 0 && System.currentTimeMillis() - mDownTime > getLongPressTimeout()) {
                    keepDetecting(false);
                    return;
                }

                ++mMovePointsCount;
                float deltaX = event.getX() - mLastX;
                float deltaY = event.getY() - mLastY;

                // Distances here are measured from the down point, while deltaX and deltaY are
                // measured from the last reported position and feed onMarkPage. For example, a
                // down at (100,200) and a move to (103,260) give dist 3, distY 60 and distSquare
                // 3609.
                int dist = (int) (event.getX() - mDownEvent.getX());
                int distY = (int) (event.getY() - mDownEvent.getY());
                int distSquare = dist * dist + distY * distY;
                // Once the mark is scrolling, the slop test is bypassed so small moves are still
                // reported.
                if (distSquare > mTouchSlopSquare || mbIsScrolled) {
                    if (mListener != null) {
                        if (mbIsScrolled) {
                            mListener.onMarkPage(mDownEvent, event, deltaX, deltaY);
                            mLastX = event.getX();
                            mLastY = event.getY();
                            break;
                        }

                        PointF end = new PointF(dist, distY);
                        PointF center = new PointF(0, 0);

                        // A direction outside the band, or a drag with distY of zero or upward,
                        // ends detection at once, even after earlier qualifying moves.
                        if (UiUtils.isLineBetween(center, end, 75, 105) && distY > 0) {
                            if (mDetectedCount < 0) {
                                mDetectedCount += 1;
                            } else if ((mDetectedCount += 1) > 1) {
                                mLastX = event.getX();
                                mLastY = event.getY();
                                mbIsScrolled = true;
                                // The last position is reset before the start callback, so the
                                // first onMarkPage delta is measured from this event.
                                holdDetecting(true);
                                mListener.onMarkPageStart(mDownEvent, event);
                            }
                        } else {
                            keepDetecting(false);
                            return;
                        }
                    }
                }

                break;
            default:
                // Up, cancel and other actions end a running mark with onMarkPageEnd. A drag that
                // never started ends without any callback.
                if (mListener != null && mbIsScrolled && mDownEvent != null) {
                    mListener.onMarkPageEnd();
                    keepDetecting(false);
                }

                break;
        }

        // Reached after every branch that breaks out of the switch. Detection continues only while
        // exactly one pointer is down.
        keepDetecting(event.getPointerCount() == 1);
    }

    @Override
    protected void doIntercept(View view, MotionEvent event, boolean interceptStart, GestureListener l) {
        // Intercepted events go through the same state machine as detected ones.
        doDetect(view, event, interceptStart, l);
    }

    @Override
    public void doRestart(View view, boolean clearHistory) {
        // A restart during a running mark first ends it with onMarkPageEnd.
        if (mListener != null && mbIsScrolled) {
            mListener.onMarkPageEnd();
        }

        mLastX = 0;
        mLastY = 0;
        mbIsScrolled = false;
        mMovePointsCount = 0;
        mDownTime = 0;
        mDetectedCount = -1;
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
    }

    /**
     * firstEvent is the gesture's own copy, which is recycled on restart, so listeners should not
     * keep it.
     */
    public interface OnMarkPageDetectorListener {
        void onMarkPageStart(MotionEvent firstEvent, MotionEvent event);

        void onMarkPage(MotionEvent firstEvent, MotionEvent event, float dx, float dy);

        void onMarkPageEnd();
    }
}
