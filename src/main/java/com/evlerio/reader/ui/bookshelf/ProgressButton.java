/*
 * Draws a rounded bar whose width tracks a progress value out of 100 across the padded width, and
 * can be frozen for good. setProgress stores the value and requests a redraw, and onDraw sizes the
 * reused rectangle from it. After blockProgress both methods return at once, so new values are
 * ignored and nothing is drawn.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.evlerio.core.ui.UiUtils;

public class ProgressButton extends View {

    /**
     * Fill color of the progress bar.
     */
    private final int BACKGROUND_CORNER = Color.parseColor("#F9D3B2");
    /**
     * Float, so the division in onDraw keeps fractions instead of rounding down per step.
     */
    private final float MAX_PROGRESS = 100.0f;

    private final Paint mBackgroundPaint;
    private final int mCornerRadius;
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private final RectF mReachedRectF = new RectF(0, 0, 0, 0);
    private int mProgress = 0;
    private boolean mBlocked = false;

    public ProgressButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(BACKGROUND_CORNER);
        mCornerRadius = UiUtils.dip2px(getContext(), 3);
    }

    /**
     * Ignored after blockProgress, so the stored value stays at whatever it was when blocking
     * happened.
     */
    public void setProgress(int mProgress) {
        if (mBlocked) {
            return;
        }
        this.mProgress = mProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once blocked, nothing is drawn at all, not even the last progress.
        if (mBlocked) {
            return;
        }
        mReachedRectF.left = getPaddingLeft();
        mReachedRectF.top = 0;
        // Bar width is the inner width times progress/100, shifted by the left padding; e.g. width
        // 300, padding 10 each side, progress 50 gives right = (280/100)*50 + 10 = 150.
        mReachedRectF.right = ((getWidth() - getPaddingLeft() - getPaddingRight()) / MAX_PROGRESS) * mProgress + getPaddingLeft();
        mReachedRectF.bottom = getHeight();
        // A bar narrower than two corner radii cannot hold its rounded ends, so it is skipped;
        // with a 9 px radius, anything under 18 px wide is not drawn.
        if (mReachedRectF.width() < mCornerRadius * 2) {
            return;
        }
        canvas.drawRoundRect(mReachedRectF, mCornerRadius, mCornerRadius, mBackgroundPaint);
    }

    //阻止继续绘制
    public void blockProgress() {
        mBlocked = true;
    }
}
