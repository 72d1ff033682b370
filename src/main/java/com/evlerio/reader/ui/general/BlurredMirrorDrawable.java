/*
 * Extends MirrorDrawable with a blurred copy of the host view. onUpdateMirror draws the host into
 * a bitmap one fifth of the intrinsic size and blurs it, onDrawMirror stretches that bitmap over
 * the bounds, and onClearMirror frees it. Without a positive radius or a bitmap, drawing falls
 * back to the plain mirror.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.common.bitmap.BitmapUtils;

public class BlurredMirrorDrawable extends MirrorDrawable {
    private final Paint mPaint = new Paint();
    private int mBlurRadius = 0;
    private Bitmap mMirrorBitmap = null;

    public BlurredMirrorDrawable() {
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        // This default radius applies until setBlurRadius changes it.
        mBlurRadius = 60;
    }

    public BlurredMirrorDrawable(View source) {
        this();

        setMirrorSource(source);
    }

    public int getBlurRadius() {
        return mBlurRadius;
    }

    public void setBlurRadius(int radius) {
        // The bitmap is rebuilt only in onUpdateMirror, so the new radius shows after the next
        // mirror update.
        mBlurRadius = radius;
        invalidateSelf();
    }

    @Override
    protected void onDrawMirror(Canvas canvas, View host) {
        if (mBlurRadius <= 0 || mMirrorBitmap == null) {
            super.onDrawMirror(canvas, host);
            return;
        }

        Rect src = UiUtils.tempRects.acquire();
        src.set(0, 0, mMirrorBitmap.getWidth(), mMirrorBitmap.getHeight());
        canvas.drawBitmap(mMirrorBitmap, src, getBounds(), mPaint);
        UiUtils.tempRects.release(src);
    }

    @Override
    protected void onUpdateMirror(View host) {
        // Example: an intrinsic size of 500x300 gives a 100x60 bitmap. Below 5 pixels on either
        // side the result is 0, and the bitmap is dropped.
        int w = getIntrinsicWidth() / 5;
        int h = getIntrinsicHeight() / 5;

        if (mBlurRadius <= 0 || w <= 0 || h <= 0) {
            if (mMirrorBitmap != null) {
                mMirrorBitmap.recycle();
                mMirrorBitmap = null;
            }
        } else {
            if (mMirrorBitmap == null) {
                mMirrorBitmap = BitmapUtils.safeCreateBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else if (mMirrorBitmap.getWidth() != w || mMirrorBitmap.getHeight() != h) {
                mMirrorBitmap.recycle();
                mMirrorBitmap = BitmapUtils.safeCreateBitmap(w, h, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(mMirrorBitmap);

            // The host's current size, not the intrinsic size, sets the scale that fits the host
            // into the bitmap.
            float sx = (float) w / host.getWidth();
            float sy = (float) h / host.getHeight();
            canvas.save();
            canvas.scale(sx, sy);
            host.draw(canvas);
            canvas.restore();

            DkUtils.blurBitmap(mMirrorBitmap, mBlurRadius);
        }
    }

    @Override
    protected void onClearMirror() {
        if (mMirrorBitmap != null) {
            mMirrorBitmap.recycle();
            mMirrorBitmap = null;
        }
    }
}
