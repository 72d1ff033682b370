/*
 * Fills its bounds with a solid colour, rounding any chosen subset of its four corners with the
 * radii given at construction. In draw the corner bit mask picks the path: no bits gives a plain
 * rectangle, all four bits give one rounded rectangle, and any other mix splits the bounds into
 * five rectangles plus four corner cells, each rounded or square. The default constructor uses
 * radii of 5 in black.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {
    private float mRx;
    private float mRy;
    private Paint mPaint = new Paint();

    public static final int CORNER_DRAW_NONE = 0x00;
    public static final int CORNER_LEFT_TOP = 0x01;
    public static final int CORNER_RIGHT_TOP = 0x02;
    public static final int CORNER_LEFT_BOTTOM = 0x04;
    public static final int CORNER_RIGHT_BOTTOM = 0x08;
    public static final int CORNER_DRAW_ALL = 0x0F;

    /**
     * Corner bits; only the low four are read when testing for all corners.
     */
    private int mCorners;

    public RoundRectDrawable(float rx, float ry, int color) {
        mRx = rx;
        mRy = ry;
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);
        mCorners = CORNER_DRAW_ALL;
    }

    public RoundRectDrawable() {
        this(5.0f, 5.0f, Color.BLACK);
    }

    /**
     * Changes only the paint's alpha; a later setColor replaces it with the alpha of the new
     * colour.
     */
    public void setDrawAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    public void setDrawCorners(int corners) {
        mCorners = corners;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Zero would otherwise fall into the split branch and build the same square shape from
        // nine rectangles.
        if (mCorners == CORNER_DRAW_NONE) {
            canvas.drawRect(rect, mPaint);
        } else if ((mCorners & CORNER_DRAW_ALL) == CORNER_DRAW_ALL) {
            canvas.drawRoundRect(rect, mRx, mRy, mPaint);
        } else {
            // These five rectangles cover the centre and the four edge strips, leaving an mRx by
            // mRy cell at each corner. Example: bounds 0,0,100,40 with radii 5 give a centre of
            // 5..95 by 5..35.
            canvas.drawRect(rect.left + mRx, rect.top + mRy, rect.right - mRx, rect.bottom - mRy, mPaint);
            canvas.drawRect(rect.left, rect.top + mRy, rect.left + mRx, rect.bottom - mRy, mPaint);
            canvas.drawRect(rect.left + mRx, rect.top, rect.right - mRx, rect.top + mRy, mPaint);
            canvas.drawRect(rect.left + mRx, rect.bottom - mRy, rect.right - mRx, rect.bottom, mPaint);
            canvas.drawRect(rect.right - mRx, rect.top + mRy, rect.right, rect.bottom - mRy, mPaint);

            if ((mCorners & CORNER_LEFT_TOP) == CORNER_LEFT_TOP) {
                // Clipping to the corner cell and then drawing the whole rounded rectangle leaves
                // only that corner's arc; restore removes the clip before the next corner.
                canvas.save();
                canvas.clipRect(rect.left, rect.top, rect.left + mRx, rect.top + mRy);
                canvas.drawRoundRect(rect, mRx, mRy, mPaint);
                canvas.restore();
            } else {
                // An unrounded corner is filled as a plain square cell so the shape has no gap.
                canvas.drawRect(rect.left, rect.top, rect.left + mRx, rect.top + mRy, mPaint);
            }

            if ((mCorners & CORNER_RIGHT_TOP) == CORNER_RIGHT_TOP) {
                canvas.save();
                canvas.clipRect(rect.right - mRx, rect.top, rect.right, rect.top + mRy);
                canvas.drawRoundRect(rect, mRx, mRy, mPaint);
                canvas.restore();
            } else {
                canvas.drawRect(rect.right - mRx, rect.top, rect.right, rect.top + mRy, mPaint);
            }

            if ((mCorners & CORNER_LEFT_BOTTOM) == CORNER_LEFT_BOTTOM) {
                canvas.save();
                canvas.clipRect(rect.left, rect.bottom - mRy, rect.left + mRx, rect.bottom);
                canvas.drawRoundRect(rect, mRx, mRy, mPaint);
                canvas.restore();
            } else {
                canvas.drawRect(rect.left, rect.bottom - mRy, rect.left + mRx, rect.bottom, mPaint);
            }

            if ((mCorners & CORNER_RIGHT_BOTTOM) == CORNER_RIGHT_BOTTOM) {
                canvas.save();
                canvas.clipRect(rect.right - mRx, rect.bottom - mRy, rect.right, rect.bottom);
                canvas.drawRoundRect(rect, mRx, mRy, mPaint);
                canvas.restore();
            } else {
                canvas.drawRect(rect.right - mRx, rect.bottom - mRy, rect.right, rect.bottom, mPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * Returns a new instance rather than this one, so the copy can change without touching the
     * original; getColor includes alpha, so an alpha set by setDrawAlpha carries over.
     */
    @Override
    public Drawable mutate() {
        // The copy keeps the radii, colour and corner set.
        RoundRectDrawable copy = new RoundRectDrawable(mRx, mRy, mPaint.getColor());
        copy.setDrawCorners(mCorners);
        return copy;
    }
}
