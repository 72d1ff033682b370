/*
 * Paints a blurred, darkened snapshot of another view across this frame layout. draw renders the
 * target into a quarter-size bitmap, blurs it with radius 60, stretches it over the view and tints
 * it with 25% black. The snapshot is kept until the size changes or a different target is set.
 * setBlurTarget must be called before the first draw.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.common.bitmap.BitmapUtils;

public class BlurView extends FrameLayout {
    private View mTargetView = null;
    private Bitmap mBitmap = null;
    private boolean mBlurValid = false;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Lets draw run for this layout, which FrameLayout otherwise skips.
        setWillNotDraw(false);

        setWillNotCacheDrawing(false);
        setDrawingCacheEnabled(false);
        setAnimationCacheEnabled(false);
    }

    public void setBlurTarget(View value) {
        // Setting the same target keeps the current blur; any other view forces a new snapshot on
        // the next draw.
        mBlurValid = mBlurValid && (mTargetView == value);
        mTargetView = value;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getWidth() / 4;
        int h = getHeight() / 4;

        if (mBitmap == null || (mBitmap.getWidth() != w || mBitmap.getHeight() != h)) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            mBitmap = BitmapUtils.safeCreateBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBlurValid = false;
        }

        if (!mBlurValid) {
            Canvas buf = new Canvas(mBitmap);
            buf.save();
            // Scales the target's full size down to the bitmap, so a 1080x1920 target lands in a
            // 270x480 bitmap.
            buf.scale((float) mBitmap.getWidth() / mTargetView.getWidth(), (float) mBitmap.getHeight() / mTargetView.getHeight());
            mTargetView.draw(buf);
            buf.restore();
            mBlurValid = true;
            final int blurRadius = 60;
            DkUtils.blurBitmap(mBitmap, blurRadius);
        }

        Paint paint = UiUtils.tempPaints.acquire();
        Rect bufRect = UiUtils.tempRects.acquire();
        Rect canvasRect = UiUtils.tempRects.acquire();
        paint.setFilterBitmap(true);
        bufRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        canvasRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(canvasRect, paint);
        canvas.drawBitmap(mBitmap, bufRect, canvasRect, paint);
        if (mBlurValid) {
            // 25% of 255 rounds to an alpha of 64.
            canvas.drawColor(Color.argb(Math.round(255 * 0.25f), 0, 0, 0));
        }
        UiUtils.tempPaints.release(paint);
        UiUtils.tempRects.release(bufRect);
        UiUtils.tempRects.release(canvasRect);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap; a later draw finds it null and creates a new one.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
