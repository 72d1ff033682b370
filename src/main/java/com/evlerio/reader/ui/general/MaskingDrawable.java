/*
 * An InsetDrawable that can mask its wrapped drawable with a second drawable through a
 * configurable PorterDuff mode, with DST_IN as the default. With a mask set, draw renders the mask
 * into a scratch bitmap and the wrapped drawable into a cached bitmap the size of the bounds. It
 * composites the mask onto the cache with the mode, then draws the cache at the bounds' position.
 * The cache is reused until invalidateSelf or invalidateDrawable clears mBitmapValid or the size
 * of the bounds changes; without a mask it draws as a plain InsetDrawable.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import com.evlerio.reader.common.bitmap.BitmapUtils;

public class MaskingDrawable extends InsetDrawable {
    private Drawable mMask = null;
    private final PorterDuffXfermode mMode;
    private Bitmap mBitmap = null;
    private boolean mBitmapValid = false;

    public MaskingDrawable(Drawable drawable) {
        this(drawable, 0, new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public MaskingDrawable(Drawable drawable, PorterDuffXfermode mode) {
        this(drawable, 0, mode);
    }

    /**
     * Applies one inset to all four sides.
     */
    public MaskingDrawable(Drawable drawable, int inset, PorterDuffXfermode mode) {
        this(drawable, inset, inset, inset, inset, mode);
    }

    public MaskingDrawable(Drawable drawable, int insetLeft, int insetTop, int insetRight,
            int insetBottom, PorterDuffXfermode mode) {
        super(drawable, insetLeft, insetTop, insetRight, insetBottom);
        mMode = mode;
    }

    public Drawable getMask() {
        return mMask;
    }

    public void setMask(Drawable drawable) {
        if (mMask == drawable) {
            return;
        }

        mMask = drawable;
        // The unmasked path never uses the cache, so clearing the mask frees it.
        if (mMask == null) {
            recycleBitmap();
        }
        // The invalidateSelf override also marks the cache stale.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // A width or height below 1 draws nothing, so no bitmap is ever sized from such bounds.
        if (bounds.width() < 1 || bounds.height() < 1) {
            return;
        }
        if (mMask != null) {
            if (mBitmap == null || mBitmap.getWidth() != bounds.width() ||
                    mBitmap.getHeight() != bounds.height()) {
                recycleBitmap();
                mBitmap = BitmapUtils
                        .createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                mBitmapValid = false;
            }

            if (!mBitmapValid) {
                mBitmap.eraseColor(0);
                Bitmap bitmap = BitmapUtils.createBitmap(bounds.width(), bounds.height(),
                        Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0);
                Canvas c = new Canvas(bitmap);
                // The mask is stretched to the full bounds size in the bitmap's local coordinates,
                // which start at 0,0.
                mMask.setBounds(0, 0, bounds.width(), bounds.height());
                mMask.draw(c);

                Paint paint = ReaderUi.tempPaints.acquire();
                c = new Canvas(mBitmap);
                // super.draw paints at getBounds(); with bounds (10,20)-(110,70), translating by
                // (-10,-20) moves the content to the origin of the 100x50 bitmap.
                c.translate(-bounds.left, -bounds.top);
                super.draw(c);
                paint.setXfermode(mMode);
                // This is still under the translation, so drawing at bounds.left and bounds.top
                // puts the mask at the bitmap origin, aligned with the content.
                c.drawBitmap(bitmap, bounds.left, bounds.top, paint);
                bitmap.recycle();
                mBitmapValid = true;
                ReaderUi.tempPaints.release(paint);
            }
            // The cache is in local coordinates, so it is drawn back at the bounds offset.
            canvas.drawBitmap(mBitmap, bounds.left, bounds.top, null);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // A redraw request from the wrapped drawable makes the masked cache stale before it is
        // passed on.
        mBitmapValid = false;
        super.invalidateDrawable(who);
    }

    @Override
    public void invalidateSelf() {
        mBitmapValid = false;
        super.invalidateSelf();
    }

    private void recycleBitmap() {
        if (mBitmap == null) {
            return;
        }
        mBitmap.recycle();
        mBitmap = null;
    }
}
