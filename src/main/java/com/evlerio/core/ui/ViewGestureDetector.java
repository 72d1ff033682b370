package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Feeds a view's touch stream to its gestures in the order they were pushed. A gesture that
 * holds the stream gets it alone (the others are restarted); a gesture that breaks keeps the
 * event from the gestures after it.
 */
public class ViewGestureDetector implements View.OnTouchListener {
    private final ArrayList<ViewGesture> mGestures = new ArrayList<ViewGesture>();
    private ViewGesture.GestureListener mListener = null;
    private boolean mIsEnabled = true;
    private ViewGesture mHoldingGesture = null;
    private MotionEvent mLastIntercepted = null;
    private View mAttachedView = null;
    private String mLastNotifiedEvent = null;
    private Runnable mPendingTouchUp = null;

    public ViewGestureDetector() {
    }

    public void pushGesture(ViewGesture gesture) {
        if (gesture != null && !mGestures.contains(gesture)) {
            mGestures.add(gesture);
        }
    }

    public void removeGesture(ViewGesture gesture) {
        mGestures.remove(gesture);
        if (mHoldingGesture == gesture) {
            mHoldingGesture = null;
        }
    }

    public void setGestureListener(ViewGesture.GestureListener listener) {
        mListener = listener;
    }

    public ViewGesture.GestureListener getGestureListener() {
        return mListener;
    }

    public boolean getIsEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public ViewGesture getHoldDetectingGesture() {
        return mHoldingGesture;
    }

    /**
     * Takes the view's touches (as its touch listener).
     */
    public void attach(View view) {
        if (mAttachedView != null && mAttachedView != view) {
            mAttachedView.setOnTouchListener(null);
        }
        mAttachedView = view;
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    /**
     * Stops all gestures and starts them over.
     */
    public void reset(View view) {
        mHoldingGesture = null;
        for (ViewGesture gesture : new ArrayList<ViewGesture>(mGestures)) {
            gesture.restart(view, true);
        }
    }

    /**
     * A new touch stream: a gesture still detecting (e.g. waiting for a second click) goes on,
     * the others start over.
     */
    private void startStream(View view) {
        mHoldingGesture = null;
        for (ViewGesture gesture : new ArrayList<ViewGesture>(mGestures)) {
            gesture.restart(view, !gesture.keepDetecting());
        }
    }

    /**
     * While the view's parent decides whether to take the stream: true once a gesture holds it.
     */
    public boolean onIntercept(View view, MotionEvent event) {
        if (!mIsEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startStream(view);
        }
        releaseGivenUp(view);
        notifyBefore(view, event);
        boolean handled = false;
        for (ViewGesture gesture : new ArrayList<ViewGesture>(mGestures)) {
            if (mHoldingGesture != null && gesture != mHoldingGesture) {
                continue;
            }
            gesture.intercept(view, event, handled, mListener);
            if (gesture.holdDetecting()) {
                holdBy(view, gesture);
                handled = true;
            }
            if (gesture.breakDetecting()) {
                break;
            }
        }
        rememberIntercepted(event);
        notifyAfter(view, event);
        return mHoldingGesture != null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!mIsEnabled) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && !isLastIntercepted(event)) {
            startStream(view);
        }
        releaseGivenUp(view);
        notifyBefore(view, event);
        boolean handled = false;
        boolean keep = false;
        for (ViewGesture gesture : new ArrayList<ViewGesture>(mGestures)) {
            if (mHoldingGesture != null && gesture != mHoldingGesture) {
                continue;
            }
            gesture.detect(view, event, handled, mListener);
            if (gesture.holdDetecting()) {
                holdBy(view, gesture);
                handled = true;
            }
            keep |= gesture.keepDetecting();
            if (gesture.breakDetecting()) {
                handled = true;
                break;
            }
        }
        notifyAfter(view, event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mHoldingGesture = null;
        }
        return keep || handled;
    }

    /**
     * The listener hears of a stream's down before the gestures see it.
     */
    private void notifyBefore(View view, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return;
        }
        String key = ViewGesture.eventKey(event);
        if (key.equals(mLastNotifiedEvent)) {
            return;
        }
        mLastNotifiedEvent = key;
        flushPendingTouchUp();
        if (mListener != null) {
            mListener.onTouchDown(view, new PointF(event.getX(), event.getY()));
        }
    }

    /**
     * The listener hears of a stream's up or cancel after the gestures saw it; an up held back by
     * a gesture is told once no new stream has begun within the double-tap time.
     */
    private void notifyAfter(final View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return;
        }
        String key = ViewGesture.eventKey(event);
        if (key.equals(mLastNotifiedEvent)) {
            return;
        }
        mLastNotifiedEvent = key;
        final ViewGesture.GestureListener listener = mListener;
        if (listener == null) {
            return;
        }
        final PointF point = new PointF(event.getX(), event.getY());
        if (action == MotionEvent.ACTION_CANCEL) {
            listener.onTouchCancel(view, point);
            return;
        }
        boolean delayed = false;
        for (ViewGesture gesture : mGestures) {
            delayed |= gesture.delayTouchUp();
        }
        if (!delayed) {
            listener.onTouchUp(view, point);
            return;
        }
        mPendingTouchUp = new Runnable() {
            @Override
            public void run() {
                if (mPendingTouchUp != this) {
                    return;
                }
                mPendingTouchUp = null;
                listener.onTouchUp(view, point);
            }
        };
        view.postDelayed(mPendingTouchUp, android.view.ViewConfiguration.getDoubleTapTimeout());
    }

    private void flushPendingTouchUp() {
        // A new stream began before the held-back up was told: it is dropped, the gesture having
        // made the two streams one (e.g. a double click).
        mPendingTouchUp = null;
    }

    private void holdBy(View view, ViewGesture gesture) {
        if (mHoldingGesture == gesture) {
            return;
        }
        mHoldingGesture = gesture;
        // The others lose the stream.
        for (ViewGesture other : new ArrayList<ViewGesture>(mGestures)) {
            if (other != gesture) {
                other.restart(view, true);
                other.keepDetecting(false);
            }
        }
        if (view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A holding gesture that has given the stream up (it stopped detecting and holds no more, e.g.
     * a one-finger swipe when a second finger lands) leaves it to the others, from this event on.
     */
    private void releaseGivenUp(View view) {
        if (mHoldingGesture == null || mHoldingGesture.keepDetecting() || mHoldingGesture.holdDetecting()) {
            return;
        }
        ViewGesture given = mHoldingGesture;
        mHoldingGesture = null;
        for (ViewGesture other : new ArrayList<ViewGesture>(mGestures)) {
            if (other != given) {
                other.restart(view, true);
            }
        }
    }

    private void rememberIntercepted(MotionEvent event) {
        if (mLastIntercepted != null) {
            mLastIntercepted.recycle();
        }
        mLastIntercepted = MotionEvent.obtainNoHistory(event);
    }

    private boolean isLastIntercepted(MotionEvent event) {
        return mLastIntercepted != null
                && mLastIntercepted.getActionMasked() == event.getActionMasked()
                && mLastIntercepted.getEventTime() == event.getEventTime()
                && mLastIntercepted.getDownTime() == event.getDownTime();
    }
}
