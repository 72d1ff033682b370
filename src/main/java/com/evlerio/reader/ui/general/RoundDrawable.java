/*
 * Wraps another drawable and rounds chosen corners by erasing everything outside a rounded
 * rectangle after the wrapped drawable has drawn. A corner bit mask given at construction picks
 * which corners get the radius. setBounds rebuilds the mask path each time the bounds change. draw
 * paints the wrapped drawable into an offscreen layer, clears the area outside the mask and then
 * composites the layer back.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import java.util.Arrays;

public class RoundDrawable extends InsetDrawable {
    public static final int CORNER_DRAW_NONE = 0x00;
    public static final int CORNER_LEFT_TOP = 0x01;
    public static final int CORNER_RIGHT_TOP = 0x02;
    public static final int CORNER_LEFT_BOTTOM = 0x04;
    public static final int CORNER_RIGHT_BOTTOM = 0x08;
    public static final int CORNER_DRAW_ALL = 0x0F;

    /**
     * Eight values, an x and a y radius per corner, clockwise from top left, in the layout
     * Path.addRoundRect expects.
     */
    private final float[] mRadius = new float[8];
    private final Paint mMaskPaint = new Paint();
    private final Path mMaskPath;
    private final int mShape;

    public RoundDrawable(Drawable drawable, float radius) {
        this(drawable, radius, CORNER_DRAW_ALL);
    }

    public RoundDrawable(Drawable drawable, float radius, int shape) {
        super(drawable, 0);
        mMaskPaint.setAntiAlias(true);
        // CLEAR zeroes every pixel the path covers, which makes those parts transparent.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mMaskPath = new Path();
        // Inverse fill makes the path cover everything outside the rounded rectangle, which is
        // exactly the area to erase.
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
        mShape = shape;
        Arrays.fill(mRadius, 0);
        if ((mShape & CORNER_DRAW_ALL) == CORNER_DRAW_ALL) {
            Arrays.fill(mRadius, radius);
        } else {
            // Example: shape 0x05, left top plus left bottom, fills indices 0-1 and 6-7, and the
            // right corners stay square at radius 0.
            if ((mShape & CORNER_LEFT_TOP) == CORNER_LEFT_TOP) {
                Arrays.fill(mRadius, 0, 2, radius);
            }
            if ((mShape & CORNER_RIGHT_TOP) == CORNER_RIGHT_TOP) {
                Arrays.fill(mRadius, 2, 4, radius);
            }
            if ((mShape & CORNER_RIGHT_BOTTOM) == CORNER_RIGHT_BOTTOM) {
                Arrays.fill(mRadius, 4, 6, radius);
            }
            if ((mShape & CORNER_LEFT_BOTTOM) == CORNER_LEFT_BOTTOM) {
                Arrays.fill(mRadius, 6, 8, radius);
            }
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        mMaskPath.reset();
        // The mask is built at the bounds' left and top with the bounds' size.
        mMaskPath.addRoundRect(new RectF(left, top, right, bottom), mRadius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // 31: matrix, clip, alpha layer, full color layer and clip-to-layer save flags
        int saveCount = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 255, 31);
        // The wrapped drawable draws into the layer first; clearing works only inside that layer,
        // so drawn straight onto the canvas CLEAR would erase whatever lies underneath as well.
        super.draw(canvas);
        if (null != mMaskPath) {
            canvas.drawPath(mMaskPath, mMaskPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}
