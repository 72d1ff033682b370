/*
 * Wraps another drawable with a zero inset and draws it blurred. The wrapped drawable is rendered
 * into a quarter-size bitmap, blurred with DkUtils.blurBitmap, and stretched back over the bounds
 * with filtering. The blurred bitmap is reused until the size changes or invalidateSelf marks it
 * stale.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.common.bitmap.BitmapUtils;

public class BlurDrawable extends InsetDrawable {
    private Bitmap mBitmap = null;
    private boolean mBitmapValid = false;
    private int mRadius = 0;

    public BlurDrawable(Drawable drawable, int radius) {
        super(drawable, 0);
        mRadius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();

        if (bounds.width() < 1 || bounds.height() < 1) {
            return;
        }

        // A radius of 0 or less skips blurring and draws the wrapped drawable directly.
        if (mRadius <= 0) {
            super.draw(canvas);
            return;
        }

        // Example: 400x300 bounds give a 100x75 bitmap, and each side is at least 1 pixel.
        int w = Math.max(1, bounds.width() / 4);
        int h = Math.max(1, bounds.height() / 4);

        if (mBitmap == null || (mBitmap.getWidth() != w || mBitmap.getHeight() != h)) {
            recycleBitmap();
            mBitmap = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBitmapValid = false;
        }

        if (!mBitmapValid) {
            Canvas buffer = new Canvas(mBitmap);
            // Scaling then translating puts the bounds' top-left at the bitmap origin and makes
            // the bounds fill the bitmap.
            buffer.scale((float) w / bounds.width(), (float) h / bounds.height());
            buffer.translate(-bounds.left, -bounds.top);

            super.draw(buffer);
            DkUtils.blurBitmap(mBitmap, mRadius);

            mBitmapValid = true;
        }

        Paint paint = UiUtils.tempPaints.acquire();
        Rect src = UiUtils.tempRects.acquire();
        paint.setFilterBitmap(true);
        src.set(0, 0, w, h);
        canvas.drawBitmap(mBitmap, src, bounds, paint);
        UiUtils.tempPaints.release(paint);
        UiUtils.tempRects.release(src);
    }

    @Override
    public void invalidateSelf() {
        // Marks the cached blur stale so the next draw re-renders the wrapped drawable.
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
