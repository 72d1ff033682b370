/*
 * Draws a horizontal row of equally spaced dot drawables and marks one position, chosen either by
 * index or from a fraction. XML attributes fix the drawables, alignment, width adaptivity and draw
 * style at construction. onLayout stores the size and alignment offset, and each onDraw may
 * recompute the dot count from the width and the index from the stored fraction before handing off
 * to the chosen DrawStyle. Both styles place dots through drawContinueDot and differ only in which
 * drawable each dot gets.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class DotProgressBar extends View {
    private Drawable mNormalDrawable;
    private Drawable mHighlightDrawable;
    private int mRadius;
    private int mNums = 0;
    /**
     * Shift from the left padding to the first dot, set by measureXOffset for left, center or
     * right alignment.
     */
    private float mDrawXOffset = 0;
    private int mHeight = 0;
    private int mWidth = 0;
    /**
     * -1 marks no position; in the continuous style it gives every dot the highlight drawable.
     */
    private int mIndex = 0;
    /**
     * Stays null until setPercentage is called; after that every onDraw recomputes mIndex from it,
     * overriding setCurrentIndex.
     */
    private Float mPercent = null;

    private static final String DRAW_POSITION_LEFT = "left";
    private static final String DRAW_POSITION_CENTER = "center";
    private static final String DRAW_POSITION_RIGHT = "right";

    private final String mDrawPostion;

    private Paint mPaint = null;

    private final boolean mDrawContinuous;
    /**
     * Field initializers run after the View constructor, so getContext() already works here.
     */
    private final int mSpliteWidth = UiUtils.dip2px(getContext(), 2f);

    private DrawStyle mDrawStyle;

    private boolean mDrawAdaptive = true;

    public DotProgressBar(Context context) {
        this(context, null);
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DotProgressBar);

        mDrawContinuous = arr.getBoolean(
                R.styleable.DotProgressBar_draw_continous, true);
        mHighlightDrawable = getResources().getDrawable(
                arr.getResourceId(R.styleable.DotProgressBar_highlight_resource,
                        R.drawable.general__shared__jindu_01));
        mNormalDrawable = getResources().getDrawable(
                arr.getResourceId(R.styleable.DotProgressBar_normal_resource,
                        R.drawable.general__shared__jindu_02));
        mDrawPostion = getCorrectDrawPosition(arr
                .getString(R.styleable.DotProgressBar_draw_position));
        mDrawAdaptive = arr.getBoolean(
                R.styleable.DotProgressBar_width_adaptive, true);
        arr.recycle();

        // The radius sets the dot pitch, not the drawable size: 5 dip for the continuous style, 9
        // dip for the skip style.
        if (mDrawContinuous) {
            mDrawStyle = new ContinuousDrawStyle();
            mRadius = UiUtils.dip2px(getContext(), 5f);
        } else {
            mDrawStyle = new SkipDrawStyle();
            mRadius = UiUtils.dip2px(getContext(), 9f);
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public int getNums() {
        return mNums;
    }

    /**
     * With width adaptivity on, the next onDraw replaces this count with one derived from the
     * width.
     */
    public void setNums(int n) {
        mNums = n;
        measureXOffset();

        invalidate();
    }

    //index 0-based
    public void setCurrentIndex(int index) {
        // Clamps to -1..mNums-1 and redraws only on a change; with mNums 0, any index of 0 or more
        // becomes -1.
        if (index < -1) {
            index = -1;
        } else if (index >= mNums) {
            index = mNums - 1;
        }

        if (mIndex != index) {
            mIndex = index;
            invalidate();
        }
    }

    public void setPercentage(float percent) {
        mPercent = Float.valueOf(percent);
        invalidate();
    }

    /**
     * Returns the given string unchanged, case included, if it matches one of the three positions
     * ignoring case; null or any other value falls back to left.
     */
    private String getCorrectDrawPosition(String postion) {
        if (postion != null && (postion.equalsIgnoreCase(DRAW_POSITION_LEFT)
                || postion.equalsIgnoreCase(DRAW_POSITION_CENTER)
                || postion.equalsIgnoreCase(DRAW_POSITION_RIGHT))) {
            return postion;
        }

        return DRAW_POSITION_LEFT;
    }

    private void drawContinueDot(Canvas canvas, boolean drawNormalDot, float xStart, int from, int to) {
        Drawable drawable = drawNormalDot ? mNormalDrawable : mHighlightDrawable;
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Draws dots from..to-1, nothing when to <= from. Each left edge is xStart + i * (2r +
        // gap), so r 10 px and gap 4 px put dot 3 at xStart + 72. The drawable keeps its intrinsic
        // size and is centered vertically.
        for (int i = from; i < to; i++) {
            int left = Math.round(xStart + i * (mRadius * 2 + mSpliteWidth));
            int top = mHeight / 2 - intrinsicHeight / 2;

            drawable.setBounds(left, top,
                    left + intrinsicWidth,
                    top + intrinsicHeight);

            drawable.draw(canvas);
        }
    }

    private void measureXOffset() {
        float xPadding = mWidth - getPaddingLeft() - getPaddingRight();
        // Row width is n dots plus n-1 gaps: 10 dots of radius 10 px with gap 4 px give 236 px, so
        // a 300 px content width yields offset 32 when centered or 64 when right-aligned.
        float drawWidth = (mNums - 1) * mSpliteWidth + mNums * 2 * mRadius;

        if (mDrawPostion.equalsIgnoreCase(DRAW_POSITION_LEFT)) {
            mDrawXOffset = 0;
        } else if (mDrawPostion.equalsIgnoreCase(DRAW_POSITION_CENTER)) {
            mDrawXOffset = (xPadding - drawWidth) / 2;
        } else {
            mDrawXOffset = xPadding - drawWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawAdaptive) {
            // Uses the full view width, padding included: 300 px with a 24 px pitch gives 12 - 1 =
            // 11 dots.
            mNums = Math.round(mWidth / (mSpliteWidth + mRadius * 2)) - 1;
            measureXOffset();
        }

        if (mPercent != null) {
            // Fractions below 0.005 leave no position marked.
            if (mPercent < 0.005) {
                mIndex = -1;
            } else {
                mIndex = Math.round(mPercent * mNums);
                // Between 0.5 and 0.995 the index drops by one. With 10 dots, 0.3 gives 3 and 0.7
                // gives 6, while 0.999 gives 10, which is kept to the last dot, 9.
                if (0.5 < mPercent && mPercent < 0.995) {
                    mIndex -= 1;
                }
                if (mIndex >= mNums) {
                    mIndex = mNums - 1;
                }
            }
        }

        mDrawStyle.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            mWidth = right - left;
            mHeight = bottom - top;

            measureXOffset();
        }
    }

    private final class ContinuousDrawStyle implements DrawStyle {
        @Override
        public void draw(Canvas canvas) {
            float xStart = getPaddingLeft() + mDrawXOffset;

            // Dots up to mIndex get mNormalDrawable and the rest mHighlightDrawable. The min keeps
            // the first range within mNums when mIndex was set for a larger count. With mIndex 2
            // and 5 dots, dots 0-2 are normal and 3-4 highlighted.
            drawContinueDot(canvas, false, xStart, 0, Math.min(mIndex + 1, mNums));
            drawContinueDot(canvas, true, xStart, mIndex + 1, mNums);
        }
    }

    private final class SkipDrawStyle implements DrawStyle {
        @Override
        public void draw(Canvas canvas) {
            float xStart = getPaddingLeft() + mDrawXOffset;

            // Only the dot at mIndex gets mNormalDrawable; the dots before and after it use
            // mHighlightDrawable.
            drawContinueDot(canvas, true, xStart, 0, mIndex);
            drawContinueDot(canvas, false, xStart, mIndex, mIndex + 1);
            drawContinueDot(canvas, true, xStart, mIndex + 1, mNums);
        }
    }

    private interface DrawStyle {
        void draw(Canvas canvas);
    }

}
