/*
 * A FrameLayout that caps its measured size at an optional maximum width and height, and can
 * shrink the area its children are laid out in by the part of it covered by the soft keyboard.
 * onMeasure rewrites the incoming measure specs before FrameLayout measures. onLayout asks the
 * shared SoftInputObserver for the keyboard bounds and re-measures the children to the uncovered
 * height. Opting in registers one listener that just requests layout on each keyboard change, and
 * attach and detach add and remove that same listener.
 */
package com.evlerio.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxView extends FrameLayout {
    /**
     * A negative value, the default, leaves that dimension uncapped; onMeasure applies a cap only
     * when it is zero or more.
     */
    private int mMaxWidth = -1;
    private int mMaxHeight = -1;

    private boolean mResizeLayoutForSoftInput = false;
    /**
     * Created on opt-in and kept while resizing stays on, so attach and detach can re-register the
     * same instance.
     */
    private SoftInputObserver.OnSoftInputShowListener mOnSoftInputShowListener = null;

    public BoxView(Context context) {
        this(context, null);
    }

    public BoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.maxWidth,
                android.R.attr.maxHeight
        });
        mMaxWidth = a.getDimensionPixelSize(0, -1);
        mMaxHeight = a.getDimensionPixelSize(1, -1);
        a.recycle();
    }

    public void setMaxWidth(int maxWidth) {
        if (mMaxWidth != maxWidth) {
            mMaxWidth = maxWidth;
            requestLayout();
        }
    }

    public void setMaxHeight(int maxHeight) {
        if (mMaxHeight != maxHeight) {
            mMaxHeight = maxHeight;
            requestLayout();
        }
    }

    public boolean getResizeLayoutForSoftInput() {
        return mResizeLayoutForSoftInput;
    }

    public void setResizeLayoutForSoftInput(boolean resizeLayoutForSoftInput) {
        if (mResizeLayoutForSoftInput == resizeLayoutForSoftInput) {
            return;
        }

        mResizeLayoutForSoftInput = resizeLayoutForSoftInput;

        SoftInputObserver softInputObserver = SoftInputObserver.get(getContext());
        if (mResizeLayoutForSoftInput) {
            // Only one listener is built, and every callback only requests layout, leaving the
            // resize work to onLayout.
            if (mOnSoftInputShowListener == null) {
                mOnSoftInputShowListener = new SoftInputObserver.OnSoftInputShowListener() {
                    @Override
                    public void onSoftInputShown(Rect softInputBounds) {
                        requestLayout();
                    }

                    @Override
                    public void onSoftInputResized(Rect softInputBounds) {
                        requestLayout();
                    }

                    @Override
                    public void onSoftInputHidden() {
                        requestLayout();
                    }
                };
                softInputObserver.addOnSoftInputShowListener(mOnSoftInputShowListener);
            }
        } else {
            // Nulling the field keeps onDetachedFromWindow from removing it a second time.
            if (mOnSoftInputShowListener != null) {
                softInputObserver.removeOnSoftInputShowListener(mOnSoftInputShowListener);
                mOnSoftInputShowListener = null;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The parent's size is kept but capped: with a max width of 300, EXACTLY 500 becomes
        // EXACTLY 300, while AT_MOST 200 stays AT_MOST 200.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                if (mMaxWidth >= 0) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(mMaxWidth, width), MeasureSpec.EXACTLY);
                }
                break;
            case MeasureSpec.AT_MOST:
                if (mMaxWidth >= 0) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(mMaxWidth, width), MeasureSpec.AT_MOST);
                }
                break;
            default:
                if (mMaxWidth >= 0) {
                    // With no size from the parent (UNSPECIFIED), the cap itself becomes an
                    // AT_MOST bound, so a cap of 300 turns UNSPECIFIED into AT_MOST 300.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST);
                }

                break;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                if (mMaxHeight >= 0) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(mMaxHeight, height), MeasureSpec.EXACTLY);
                }
                break;
            case MeasureSpec.AT_MOST:
                if (mMaxHeight >= 0) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(mMaxHeight, height), MeasureSpec.AT_MOST);
                }
                break;
            default:
                if (mMaxHeight >= 0) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
                }
                break;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mResizeLayoutForSoftInput) {
            SoftInputObserver softInputObserver = SoftInputObserver.get(getContext());
            if (softInputObserver.isSoftInputShowing()) {
                // Shrink the children by the part of this view covered by the soft input.
                Rect rect = UiUtils.tempRects.acquire();
                UiUtils.getViewBounds(rect, this, null);
                // Overlap is how far this view's bottom reaches below the keyboard's top, clamped
                // at zero when the keyboard sits lower.
                int resizedHeight = Math.max(0, rect.bottom - softInputObserver.getSoftInputBounds().top);
                UiUtils.tempRects.release(rect);

                if (resizedHeight > 0) {
                    // The variable now holds the uncovered height: a bottom of 1800, a keyboard
                    // top of 1200 and a height of 1000 give an overlap of 600 and leave 400,
                    // clamped at zero when the keyboard covers everything.
                    resizedHeight = Math.max(0, getHeight() - resizedHeight);
                    // Re-measuring at the reduced height sizes the children to fit above the
                    // keyboard; this runs through onMeasure, so a smaller max height still
                    // applies.
                    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(resizedHeight, MeasureSpec.EXACTLY));
                    // Restores the full measured size so that only the children shrink and the
                    // view itself keeps its area.
                    setMeasuredDimension(getWidth(), getHeight());
                    // Passing top plus the reduced height as bottom makes FrameLayout place
                    // children, including bottom- and center-gravity ones, within the uncovered
                    // part.
                    super.onLayout(true, left, top, right, top + resizedHeight);
                    return;
                }
            }
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener exists only while resizing is on, and this pairs with the removal on
        // detach.
        if (mOnSoftInputShowListener != null) {
            SoftInputObserver softInputObserver = SoftInputObserver.get(getContext());
            softInputObserver.addOnSoftInputShowListener(mOnSoftInputShowListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The field is kept rather than nulled, so a later attach can register the listener again.
        if (mOnSoftInputShowListener != null) {
            SoftInputObserver softInputObserver = SoftInputObserver.get(getContext());
            softInputObserver.removeOnSoftInputShowListener(mOnSoftInputShowListener);
        }
    }
}
