/*
 * Turns a touch into a tap when the finger lifts close to where it went down. Once a touch-up
 * listener is set, the view consumes every touch event, records the down point, and on up calls
 * onUpClick only if both axes moved less than the slop. Cancel or outside events forget the down
 * point.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evlerio.core.ui.UiUtils;

public class StoreCellDetectView extends LinearLayout {

    private PointF mBeginTouchPoint = null;

    /**
     * 10 dp converted to pixels by UiUtils.dip2px, used as a strict bound on each axis separately.
     */
    private final int sXYTranslateSlop;

    private OnTouchUpListener mTouchUpListener;

    public interface OnTouchUpListener {
        void onUpClick(View view);
    }

    public StoreCellDetectView(Context context) {
        super(context);
        sXYTranslateSlop = UiUtils.dip2px(getContext(), 10.0f);
    }

    public StoreCellDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sXYTranslateSlop = UiUtils.dip2px(getContext(), 10.0f);
    }

    public void setTouchUpListener(OnTouchUpListener listener) {
        mTouchUpListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the layout's default touch handling applies.
        if (mTouchUpListener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mBeginTouchPoint = new PointF(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up with no recorded down point, such as one after a cancel, is consumed without
            // reporting a tap.
            if (mBeginTouchPoint == null) {
                return true;
            }
            PointF currentPoint = new PointF(event.getX(), event.getY());
            if (Math.abs(currentPoint.x - mBeginTouchPoint.x) < sXYTranslateSlop
                    && Math.abs(currentPoint.y - mBeginTouchPoint.y) < sXYTranslateSlop) {
                mTouchUpListener.onUpClick(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            mBeginTouchPoint = null;
        }
        return true;
    }

}
