/*
 * Draws the background behind a book item on the shelf. An inner drawable stretches a shadow
 * nine-patch around the item bounds, using the list or grid variant depending on the shelf mode
 * when the item is built, and can grow or shrink that shadow. The outer drawable passes its
 * bounds, alpha and active state to the inner one. It draws the inner one only while the default
 * background is shown or the inner one is active. active() and deActive() start a main-thread loop
 * that sets the fence size from an AlphaAnimation's interpolated alpha, and a callback carries the
 * inner drawable's invalidations and scheduling to the outer drawable.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.readercore.R;

public abstract class BookItemDrawable extends Drawable {
    protected static final int MAX_ALPHA = 255;
    /**
     * 0.3 of full opacity: 255 * 0.3 = 76.5, which Math.round turns into 77.
     */
    protected static final int MIN_ALPHA = (int) Math.round(255 * 0.3d);
    /**
     * Fence padding, in dip, added on each side while the item is active. The constructor converts
     * it to pixels once.
     */
    public static final int VERZ_PADDINT_DIP = 5;

    protected final Context mContext;

    protected final Rect mFencePadding = new Rect();

    protected final Rect mPadding = new Rect();

    protected final CategoryBackgroundDrawable mBackgroundDrawable;

    protected boolean mShowDefaultBg = false;

    private int mAlpha = MAX_ALPHA;

    /**
     * Set on the inner background so that its invalidations repaint this drawable and its
     * scheduled runnables go through MainThread.
     */
    private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            MainThread.cancel(what);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            MainThread.runLater(what, when);
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }
    };

    public BookItemDrawable(Context context, boolean showDefaultBg) {
        super();
        mContext = context;
        // At a density of 2, 5 dip becomes 10 px, so a fully active fence is 20 px wider and 20 px
        // taller than the bounds.
        int padding = UiUtils.dip2px(mContext, VERZ_PADDINT_DIP);
        mFencePadding.set(padding, padding, padding, padding);
        // Must come after mContext is assigned, because the inner drawable's shadow field reads
        // mContext while it is being constructed.
        mBackgroundDrawable = new CategoryBackgroundDrawable();
        mBackgroundDrawable.setCallback(mDrawableCallback);
        // Caches the shadow nine-patch padding once. getPadding reports it later, but only while
        // the default background is shown.
        mBackgroundDrawable.getPadding(mPadding);
        mShowDefaultBg = showDefaultBg;
    }

    abstract public boolean hasShadow();

    public void active() {
        mBackgroundDrawable.active();
    }

    public void deActive() {
        mBackgroundDrawable.deActive();
    }

    public Rect getDrawingRect() {
        return mBackgroundDrawable.getDrawingRect();
    }

    protected void showDefaultBg(boolean show) {
        mShowDefaultBg = show;
    }

    @Override
    public boolean getPadding(Rect padding) {
        if (mShowDefaultBg) {
            padding.set(mPadding);
            // Returns true only if at least one side is non-zero, as the Drawable.getPadding
            // contract requires.
            return (padding.left | padding.top | padding.right | padding.bottom) != 0;
        }
        // When the default background is hidden no padding is reported.
        padding.set(0, 0, 0, 0);
        return false;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Keeps the inner drawing rect in step with these bounds, since the fence animation and
        // the centering both read it. Bounds should therefore be set before active().
        mBackgroundDrawable.setBounds(getBounds());
    }

    @Override
    public void draw(Canvas canvas) {
        // An active item draws its fence even when the default background is turned off.
        if (mShowDefaultBg || mBackgroundDrawable.isActive()) {
            canvas.save();
            mBackgroundDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mBackgroundDrawable.setAlpha(alpha);
    }

    /**
     * Holds the shadow nine-patch and the current fence size. A fence width of 0 means there is no
     * animated size, so draw falls back to the full drawing rect.
     */
    private final class CategoryBackgroundDrawable extends Drawable {
        private final Rect mDrawingRect = new Rect(0, 0, 0, 0);

        private AlphaAnimation mAnim = null;

        private int mFenceWidth = 0;

        private int mFenceHeight = 0;

        private boolean mActive = false;

        private int mAlpha = MAX_ALPHA;

        public CategoryBackgroundDrawable() {
        }

        public boolean isActive() {
            return mActive;
        }

        public void active() {
            mActive = true;
            // Grows the fence from the drawing rect to the rect plus padding on both sides, for
            // example from 100 to 120 px wide with 10 px of padding.
            animateFence(mDrawingRect.width(),
                    mDrawingRect.width() + mFencePadding.left + mFencePadding.right,
                    mDrawingRect.height(), mDrawingRect.height() + mFencePadding.top
                            + mFencePadding.bottom);
        }

        public void deActive() {
            // Shrinks the fence from the padded size back to the bare rect. mActive stays true
            // until the shrink loop finishes and clears it.
            animateFence(mDrawingRect.width() + mFencePadding.left
                    + mFencePadding.right, mDrawingRect.width(), mDrawingRect.height()
                    + mFencePadding.top + mFencePadding.bottom, mDrawingRect.height());
        }

        /**
         * Chosen once per instance from the shelf mode at construction time; a later mode switch
         * does not change this final field.
         */
        private final Drawable mDrawable = FixNinePatchFactory.fixNinePatch(mContext,
                Bookshelf.get().isListBookshelf() ? R.drawable.general__shared__book_list_category_shadow
                        : R.drawable.general__shared__book_grid_category_shadow);

        @Override
        public boolean getPadding(Rect padding) {
            if (mDrawable != null) {
                return mDrawable.getPadding(padding);
            }
            return false;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            mDrawingRect.set(getBounds());
        }

        @Override
        public void draw(Canvas canvas) {
            if (mDrawable == null) {
                return;
            }

            // Without an animated fence size, the fence covers the whole drawing rect.
            final int fw = mFenceWidth != 0 ? mFenceWidth : mDrawingRect.width();
            final int fh = mFenceWidth != 0 ? mFenceHeight : mDrawingRect.height();

            canvas.save();

            // Centers the fence on the drawing rect. With a 100 px rect at left 0 and a 120 px
            // fence, fdx = (100 - 120) / 2 = -10, so the shadow extends 10 px past each side.
            int fdx = (mDrawingRect.width() - fw) / 2 + mDrawingRect.left;
            int fdy = (mDrawingRect.height() - fh) / 2 + mDrawingRect.top;
            // Borrowed from a shared pool and given back after drawing, so no Rect is allocated
            // for each frame.
            Rect drawables = UiUtils.tempRects.acquire();
            drawables.set(fdx, fdy, fw + fdx, fh + fdy);
            mDrawable.setBounds(drawables);
            mDrawable.draw(canvas);

            canvas.restore();
            UiUtils.tempRects.release(drawables);
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {
            // Ignores repeated values so that an unchanged alpha causes no redraw.
            if (mAlpha != alpha && mDrawable != null) {
                mAlpha = alpha;
                mDrawable.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        private void animateFence(final int fromWidth, final int toWidth,
                final int fromHeight, final int toHeight) {
            // This animation is never drawn. It only supplies the 0-to-1 progress, read back as
            // the transformation alpha.
            mAnim = new AlphaAnimation(0.0f, 1.0f);
            mAnim.setFillEnabled(true);
            // Fill-after holds the alpha at its end value, so a frame that runs late still lands
            // on the target size.
            mAnim.setFillAfter(true);
            mAnim.setDuration(UiUtils.getScaledDuration(0) + 50);
            mAnim.setInterpolator(new DkSimulationInterpolator(
                    DkSimulationInterpolator.Mode.ACCELERATE));
            // Steps the fence size on the main thread until the animation ends; a finished
            // shrink clears the active state and the fence size.
            Runnable animRunnably = new Runnable() {
                Transformation tf = new Transformation();

                @Override
                public void run() {
                    if (mAnim.hasEnded() || mFenceWidth == toWidth) {
                        // Only a finished shrink of an active item ends with cleanup. A finished
                        // grow leaves the fence at its padded size.
                        if (mActive && fromWidth > toWidth) {
                            mActive = toWidth > fromWidth;
                            cancel();
                            invalidateSelf();
                        }
                    } else {
                        mAnim.getTransformation(
                                AnimationUtils.currentAnimationTimeMillis(), tf);
                        // Blends the two endpoints by the progress: going from 100 to 120 at alpha
                        // 0.5 gives round(20 * 0.5 + 100) = 110.
                        mFenceWidth = Math.round((toWidth - fromWidth) * tf.getAlpha()
                                + fromWidth);
                        mFenceHeight = Math.round((toHeight - fromHeight) * tf.getAlpha()
                                + fromHeight);
                        invalidateSelf();
                        // Posts itself again until the end check above passes.
                        MainThread.runLater(this);
                    }
                }
            };
            mAnim.start();
            // The first step runs through MainThread right after the animation starts, so the
            // progress starts from its beginning.
            MainThread.run(animRunnably);
        }

        private void cancel() {
            // With both sizes at zero, draw falls back to the full drawing rect.
            mFenceWidth = 0;
            mFenceHeight = 0;
        }

        public Rect getDrawingRect() {
            return mDrawingRect;
        }

    }
}
