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
     * Told by a {@link ViewGestureDetector} of the touches of each stream (down, up, cancel);
     * gestures extend it with their own events.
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
    private String mInterceptedEvent = null;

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
     * Whether the touch-up of this stream is held back from the detector's listener (the gesture
     * may still turn it into something else, e.g. a double click).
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
        mInterceptedEvent = null;
        doRestart(view, forceStop);
    }

    /**
     * Feeds an event of the stream while the view handles touches. An event this gesture has
     * already taken while intercepting is not taken again.
     *
     * @param handled whether an earlier gesture has already taken this event
     */
    public final void detect(View view, MotionEvent event, boolean handled, GestureListener listener) {
        if (!keepDetecting()) {
            mBreakDetecting = false;
            return;
        }
        if (mInterceptedEvent != null && mInterceptedEvent.equals(eventKey(event))) {
            mInterceptedEvent = null;
            return;
        }
        mBreakDetecting = false;
        doDetect(view, event, handled, listener);
    }

    /**
     * Feeds an event while the view's parent decides whether to take the stream from its
     * children.
     */
    public final void intercept(View view, MotionEvent event, boolean handled, GestureListener listener) {
        if (!keepDetecting()) {
            mBreakDetecting = false;
            return;
        }
        mBreakDetecting = false;
        if (overridesIntercept(getClass())) {
            mInterceptedEvent = eventKey(event);
        }
        doIntercept(view, event, handled, listener);
    }

    static String eventKey(MotionEvent event) {
        return event.getDownTime() + "/" + event.getEventTime() + "/" + event.getAction() + "/"
                + event.getX() + "/" + event.getY();
    }

    private static final java.util.HashMap<Class<?>, Boolean> sOverridesIntercept = new java.util.HashMap<Class<?>, Boolean>();

    private static boolean overridesIntercept(Class<?> c) {
        synchronized (sOverridesIntercept) {
            Boolean known = sOverridesIntercept.get(c);
            if (known != null) {
                return known;
            }
            boolean overrides = false;
            for (Class<?> k = c; k != null && k != ViewGesture.class; k = k.getSuperclass()) {
                try {
                    k.getDeclaredMethod("doIntercept", View.class, MotionEvent.class, boolean.class, GestureListener.class);
                    overrides = true;
                    break;
                } catch (NoSuchMethodException e) {
                    // look further up
                }
            }
            sOverridesIntercept.put(c, overrides);
            return overrides;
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
