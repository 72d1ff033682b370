package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * A frame with a small triangle on one side (its gravity: TOP or BOTTOM) pointing at what it
 * stands for; the triangle sits at the indicator offset, kept the indicator margin away from the
 * corners.
 */
public class BalloonView extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int mGravity = Gravity.TOP;
    private int mIndicatorMargin = 0;
    private int mIndicatorOffset = -1;
    private final int mIndicatorSize;

    public BalloonView(Context context) {
        super(context);
        mIndicatorSize = UiUtils.dip2px(context, 8);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
        applyPadding();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        applyPadding();
        invalidate();
    }

    public int getGravity() {
        return mGravity;
    }

    public void setIndicatorMargin(int margin) {
        mIndicatorMargin = margin;
        invalidate();
    }

    public void setIndicatorOffset(int offset) {
        mIndicatorOffset = offset;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    private void applyPadding() {
        boolean top = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
        setPadding(0, top ? mIndicatorSize : 0, 0, top ? 0 : mIndicatorSize);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        int center = mIndicatorOffset < 0 ? width / 2 : mIndicatorOffset;
        center = Math.max(mIndicatorMargin + mIndicatorSize, Math.min(center, width - mIndicatorMargin - mIndicatorSize));
        boolean top = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
        mPath.reset();
        if (top) {
            mPath.moveTo(center - mIndicatorSize, mIndicatorSize);
            mPath.lineTo(center, 0);
            mPath.lineTo(center + mIndicatorSize, mIndicatorSize);
        } else {
            int h = getHeight();
            mPath.moveTo(center - mIndicatorSize, h - mIndicatorSize);
            mPath.lineTo(center, h);
            mPath.lineTo(center + mIndicatorSize, h - mIndicatorSize);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
