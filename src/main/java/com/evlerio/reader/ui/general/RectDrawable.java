/*
 * Fills its whole bounds with one solid rectangle drawn by a single paint, whose colour and alpha
 * callers set before it is drawn.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class RectDrawable extends Drawable {
    private Paint mPaint = new Paint();

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds come from the base Drawable's setBounds; until that is called they are an
        // empty rect, so nothing shows.
        canvas.drawRect(getBounds(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }
}
