package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A one-pixel vertical line down its bounds (a column divider), centred horizontally.
 */
public class VertLineDrawable extends Drawable {
    private final Paint mPaint = new Paint();

    public VertLineDrawable(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int x = bounds.left + Math.max(0, bounds.width() - 1) / 2;
        canvas.drawRect(x, bounds.top, x + 1, bounds.bottom, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return 1;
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
