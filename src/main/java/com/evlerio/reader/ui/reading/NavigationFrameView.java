package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evlerio.core.ui.ViewGestureDetector;

/**
 * The frame of the table of contents panel, which slides over the pages: its touches go to the
 * navigation gestures, and its owner hears when its size changes.
 */
public class NavigationFrameView extends FrameLayout {
    /**
     * Told when the frame's size changed.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged();
    }

    private ViewGestureDetector mDetector = null;
    private OnSizeChangedListener mSizeChangedListener = null;

    public NavigationFrameView(Context context) {
        this(context, null);
    }

    public NavigationFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewGestureDetector(ViewGestureDetector detector) {
        mDetector = detector;
    }

    public void setSizeChangedListener(OnSizeChangedListener listener) {
        mSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedListener != null) {
            mSizeChangedListener.onSizeChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mDetector != null && mDetector.onIntercept(this, event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDetector != null && mDetector.onTouch(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
