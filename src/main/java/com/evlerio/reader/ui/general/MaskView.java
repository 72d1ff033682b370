/*
 * Renders a FrameLayout whose background and children are masked by the alpha of its foreground
 * drawable. When a foreground is set, draw() renders the foreground alone into a scratch bitmap
 * and renders the background and children into a cached bitmap the size of the view. It then
 * composites the two with DST_IN, so the content is scaled by the foreground's alpha. The
 * mDrawFilters bits, set around each super.draw pass, tell the wrapping drawables and drawChild
 * which layers to skip. Without a foreground, drawing takes the normal FrameLayout path.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evlerio.reader.common.bitmap.BitmapUtils;

public class MaskView extends FrameLayout {
    /**
     * Bit flags combined into mDrawFilters, where each set bit suppresses one layer during a
     * super.draw pass: 1 is the background, 2 the foreground and 4 the children.
     */
    private static final int DRAW_FILTER_BACKGROUND = 1;
    private static final int DRAW_FILTER_FOREGROUND = DRAW_FILTER_BACKGROUND << 1;
    private static final int DRAW_FILTER_CHILDREN = DRAW_FILTER_FOREGROUND << 1;
    /**
     * Holds the drawables as the caller passed them, while the framework holds InsetDrawable
     * wrappers that consult mDrawFilters; mMask is the foreground used as the mask.
     */
    private Drawable mBackground;
    private Drawable mMask;
    private int mDrawFilters = 0;
    /**
     * Cached composite sized to the view; mBitmapValid tells whether its contents still match the
     * current children, background and foreground.
     */
    private Bitmap mBitmap = null;
    private boolean mBitmapValid = false;

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDrawingCacheEnabled(false);
        this.setAnimationCacheEnabled(false);
        this.setWillNotCacheDrawing(false);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mMask != null) {
            // Reallocates on a size change: if the view grows from 100x50 to 120x50, the old
            // bitmap is recycled, a 120x50 one is created and its contents are marked stale.
            if (mBitmap == null || mBitmap.getWidth() != getWidth() || mBitmap.getHeight() != getHeight()) {
                recycleBitmap();
                mBitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mBitmapValid = false;
            }

            if (!mBitmapValid) {
                // Render the foreground alone, then use it to mask the background and children.
                Bitmap bitmap = BitmapUtils.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                // Background and children are filtered out, so the scratch bitmap holds only the
                // foreground's pixels.
                drawForeground(new Canvas(bitmap));
                // Clears old content, because the next pass composites over whatever pixels are
                // already there.
                mBitmap.eraseColor(0);
                Paint paint = ReaderUi.tempPaints.acquire();
                Canvas c = new Canvas(mBitmap);
                // The foreground is suppressed here so it appears only as the mask, never as
                // visible content.
                drawChildrenWithBackground(c);
                // DST_IN scales each destination pixel by the source alpha: foreground alpha 0
                // makes the pixel transparent, 255 keeps it, and 128 roughly halves it.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                c.drawBitmap(bitmap, 0, 0, paint);
                if (!isInEditMode()) {
                    bitmap.recycle();
                }
                // Stays valid until a child invalidates, the view is resized, or the background
                // or foreground changes.
                mBitmapValid = true;
                ReaderUi.tempPaints.release(paint);
            }
            // This branch never calls the framework's draw on the real canvas, so the foreground
            // is not drawn a second time on top.
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public Drawable getBackground() {
        // Returns the unwrapped drawable, so callers never see the InsetDrawable wrapper.
        return mBackground;
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable d) {
        // Setting the same instance again does nothing and keeps the cache valid.
        if (mBackground == d) {
            return;
        }
        mBackground = d;
        mBitmapValid = false;
        // The zero-inset wrapper skips drawing while the background bit is set, which is how
        // drawForeground leaves the background out.
        super.setBackgroundDrawable(new InsetDrawable(mBackground, 0) {
            @Override
            public void draw(Canvas canvas) {
                if ((mDrawFilters & DRAW_FILTER_BACKGROUND) == DRAW_FILTER_BACKGROUND) {
                    return;
                }
                super.draw(canvas);
            }
        });
    }

    @Override
    public void setForeground(Drawable d) {
        if (mMask == d) {
            return;
        }
        mMask = d;
        mBitmapValid = false;
        // Same wrapping as the background, so drawChildrenWithBackground can suppress the
        // foreground through its bit.
        super.setForeground(new InsetDrawable(mMask, 0) {
            @Override
            public void draw(Canvas canvas) {
                if ((mDrawFilters & DRAW_FILTER_FOREGROUND) == DRAW_FILTER_FOREGROUND) {
                    return;
                }
                super.draw(canvas);
            }
        });

    }

    @Override
    public Drawable getForeground() {
        return mMask;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Returning false skips the child during the foreground-only pass.
        if ((mDrawFilters & DRAW_FILTER_CHILDREN) == DRAW_FILTER_CHILDREN) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        // Any child redraw makes the cached composite stale, and invalidate(dirty) makes this view
        // repaint that area too.
        mBitmapValid = false;
        invalidate(dirty);
        return super.invalidateChildInParent(location, dirty);
    }

    private void drawForeground(Canvas canvas) {
        // The bits must be cleared right after super.draw, or later normal passes would keep
        // skipping the background and children.
        mDrawFilters |= (DRAW_FILTER_BACKGROUND | DRAW_FILTER_CHILDREN);
        super.draw(canvas);
        mDrawFilters &= ~(DRAW_FILTER_BACKGROUND | DRAW_FILTER_CHILDREN);
    }

    private void drawChildrenWithBackground(Canvas canvas) {
        mDrawFilters |= DRAW_FILTER_FOREGROUND;
        super.draw(canvas);
        mDrawFilters &= ~DRAW_FILTER_FOREGROUND;
    }

    private void recycleBitmap() {
        if (mBitmap == null) {
            return;
        }
        mBitmap.recycle();
        mBitmap = null;
    }
}
