package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A one-pixel horizontal line across its bounds (a list divider), centred vertically.
 */
public class HorzLineDrawable extends Drawable {
    private final Paint mPaint = new Paint();

    public HorzLineDrawable(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int y = bounds.top + Math.max(0, bounds.height() - 1) / 2;
        canvas.drawRect(bounds.left, y, bounds.right, y + 1, mPaint);
    }

    @Override
    public int getIntrinsicHeight() {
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
