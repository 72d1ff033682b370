package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * A line along the bottom of its bounds (an underline), in one colour and width.
 */
public class LineDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineDrawable() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float y = bounds.bottom - mPaint.getStrokeWidth() / 2;
        canvas.drawLine(bounds.left, y, bounds.right, y, mPaint);
    }

    /**
     * Draws one side (Gravity.LEFT, TOP, RIGHT or BOTTOM) of the rectangle as a line of this
     * drawable's colour and width.
     */
    public void draw(Canvas canvas, Rect rect, int side) {
        final float half = mPaint.getStrokeWidth() / 2;
        switch (side) {
            case Gravity.LEFT:
                canvas.drawLine(rect.left + half, rect.top, rect.left + half, rect.bottom, mPaint);
                break;
            case Gravity.TOP:
                canvas.drawLine(rect.left, rect.top + half, rect.right, rect.top + half, mPaint);
                break;
            case Gravity.RIGHT:
                canvas.drawLine(rect.right - half, rect.top, rect.right - half, rect.bottom, mPaint);
                break;
            default:
                canvas.drawLine(rect.left, rect.bottom - half, rect.right, rect.bottom - half, mPaint);
                break;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
