package com.evlerio.core.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A motion event together with the view it was given to, so its points can be had in the
 * screen's coordinates.
 */
public class ViewMotion {
    private final View mView;
    private final MotionEvent mEvent;

    public ViewMotion(View view, MotionEvent event) {
        mView = view;
        mEvent = event;
    }

    public View getView() {
        return mView;
    }

    public MotionEvent getEvent() {
        return mEvent;
    }

    /**
     * The pointer's place in the view's coordinates.
     */
    public PointF copyViewCoords(int pointerIndex, PointF out) {
        out.set(mEvent.getX(pointerIndex), mEvent.getY(pointerIndex));
        return out;
    }

    /**
     * The pointer's place on the screen.
     */
    public PointF copyScreenCoords(int pointerIndex, PointF out) {
        out.set(mEvent.getX(pointerIndex) + mView.getScrollX(), mEvent.getY(pointerIndex) + mView.getScrollY());
        return UiUtils.transformPointToScreen(out, mView);
    }
}
