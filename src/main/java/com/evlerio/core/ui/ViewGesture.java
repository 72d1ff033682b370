package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * One gesture recognizer, fed the touch stream of a view by a {@link ViewGestureDetector} (or by
 * another gesture). Within one touch stream it keeps detecting until it gives up
 * ({@link #keepDetecting(boolean)} false), may hold the stream for itself
 * ({@link #holdDetecting(boolean)}), or break the handling of the current event
 * ({@link #breakDetecting(boolean)}).
 */
public abstract class ViewGesture {

    /**
     * Told of the touches the gesture sees. Gestures extend it with their own events.
     */
    public interface GestureListener {
        void onTouchDown(View view, PointF point);

        void onTouchUp(View view, PointF point);

        void onTouchCancel(View view, PointF point);
    }

    private boolean mIsEnabled = true;
    private boolean mKeepDetecting = true;
    private boolean mHoldDetecting = false;
    private boolean mBreakDetecting = false;
    private boolean mDelayTouchUp = false;

    public ViewGesture() {
    }

    // ---- state ----

    public boolean getIsEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public final boolean keepDetecting() {
        return mKeepDetecting && mIsEnabled;
    }

    public final void keepDetecting(boolean keep) {
        mKeepDetecting = keep;
        if (!keep) {
            mHoldDetecting = false;
        }
    }

    public final boolean holdDetecting() {
        return mHoldDetecting;
    }

    public final void holdDetecting(boolean hold) {
        mHoldDetecting = hold;
    }

    public final boolean breakDetecting() {
        return mBreakDetecting;
    }

    public final void breakDetecting(boolean breakIt) {
        mBreakDetecting = breakIt;
    }

    /**
     * Whether the touch-up of this stream is held back (the gesture may still turn it into
     * something else, e.g. a double click).
     */
    public final boolean delayTouchUp() {
        return mDelayTouchUp;
    }

    public final void delayTouchUp(boolean delay) {
        mDelayTouchUp = delay;
    }

    // ---- driving ----

    /**
     * Starts over for a new touch stream.
     *
     * @param forceStop whether the previous stream is stopped for good (rather than ending
     *                  normally)
     */
    public final void restart(View view, boolean forceStop) {
        mKeepDetecting = true;
        mHoldDetecting = false;
        mBreakDetecting = false;
        mDelayTouchUp = false;
        doRestart(view, forceStop);
    }

    /**
     * Feeds an event of the stream while the view handles touches.
     *
     * @param handled whether an earlier gesture has already taken this event
     */
    public final void detect(View view, MotionEvent event, boolean handled, GestureListener listener) {
        if (!keepDetecting()) {
            return;
        }
        mBreakDetecting = false;
        notifyTouch(view, event, listener, true);
        doDetect(view, event, handled, listener);
        notifyTouch(view, event, listener, false);
    }

    /**
     * Feeds an event while the view's parent decides whether to take the stream from its
     * children.
     */
    public final void intercept(View view, MotionEvent event, boolean handled, GestureListener listener) {
        if (!keepDetecting()) {
            return;
        }
        mBreakDetecting = false;
        doIntercept(view, event, handled, listener);
    }

    private void notifyTouch(View view, MotionEvent event, GestureListener listener, boolean before) {
        if (listener == null) {
            return;
        }
        int action = event.getActionMasked();
        PointF point = new PointF(event.getX(), event.getY());
        if (before && action == MotionEvent.ACTION_DOWN) {
            listener.onTouchDown(view, point);
        } else if (!before && action == MotionEvent.ACTION_UP && !mDelayTouchUp) {
            listener.onTouchUp(view, point);
        } else if (!before && action == MotionEvent.ACTION_CANCEL) {
            listener.onTouchCancel(view, point);
        }
    }

    // ---- hooks ----

    protected abstract void doRestart(View view, boolean forceStop);

    protected abstract void doDetect(View view, MotionEvent event, boolean handled, GestureListener listener);

    protected void doIntercept(View view, MotionEvent event, boolean handled, GestureListener listener) {
    }

    // ---- helpers for gestures ----

    protected static int dip2px(View view, float dip) {
        return UiUtils.dip2px(view.getContext(), dip);
    }

    protected static int getScaledTouchSlop(View view) {
        return UiUtils.getScaledTouchSlop(view.getContext());
    }

    protected static int getScaledPagingTouchSlop(View view) {
        return UiUtils.getScaledPagingTouchSlop(view.getContext());
    }

    protected static int getScaledMinFlingVelocity(View view) {
        return UiUtils.getScaledMinFlingVelocity(view.getContext());
    }

    protected static int getScaledMinFlingVelocity(Context context) {
        return UiUtils.getScaledMinFlingVelocity(context);
    }

    protected static int getLongPressTimeout() {
        return UiUtils.getLongPressTimeout();
    }

    protected static int getTapTimeout() {
        return android.view.ViewConfiguration.getTapTimeout();
    }

    protected static int getDoubleTapTimeout() {
        return android.view.ViewConfiguration.getDoubleTapTimeout();
    }

    protected static float calcDistance(PointF a, PointF b) {
        return UiUtils.calcDistance(a, b);
    }
}
