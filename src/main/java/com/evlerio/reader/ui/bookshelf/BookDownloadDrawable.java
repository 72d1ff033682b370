/*
 * Draws a book-download badge as a static background with an animated arrow frame sequence on top,
 * both loaded from resources when constructed. The arrow's frame invalidations and scheduling are
 * forwarded through this drawable to its own host. Animatable calls start and stop only the arrow.
 * Bounds, alpha and colour filter go to both layers, while size and level come from or go to the
 * background alone.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.evlerio.readercore.R;

public class BookDownloadDrawable extends Drawable implements Animatable {
    /**
     * Relays the arrow's frame-change requests to whatever hosts this drawable; without it the
     * AnimationDrawable would have no callback, so its frames would never be redrawn or scheduled
     * on screen.
     */
    private Drawable.Callback mCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    };

    private final Context mContext;
    private final Drawable mBackgroundDrawable;
    private final AnimationDrawable mArrowDrawable;

    public BookDownloadDrawable(Context context) {
        super();
        this.mContext = context;
        this.mBackgroundDrawable = this.mContext.getResources().getDrawable(R.drawable.bookshelf__shared__book_download_background);
        this.mArrowDrawable = (AnimationDrawable) this.mContext.getResources().getDrawable(R.drawable.bookshelf__shared__book_download_arrow);
        // The callback must be set before start(), because the arrow advances frames only through
        // scheduleSelf on its callback.
        this.mArrowDrawable.setCallback(mCallback);
    }

    @Override
    public void start() {
        // The isRunning guard keeps a repeated start() from restarting an animation that is
        // already playing.
        if (!mArrowDrawable.isRunning()) {
            mArrowDrawable.start();
        }
    }

    @Override
    public void stop() {
        if (mArrowDrawable.isRunning()) {
            // Passing restart as true rewinds the arrow to its first frame, so the stopped badge
            // rests on the initial frame instead of wherever the animation stopped.
            mArrowDrawable.setVisible(true, true);
            mArrowDrawable.stop();
        }
    }

    @Override
    public boolean isRunning() {
        return mArrowDrawable.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        mBackgroundDrawable.draw(canvas);
        mArrowDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        mBackgroundDrawable.setAlpha(alpha);
        mArrowDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBackgroundDrawable.setColorFilter(cf);
        mArrowDrawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBackgroundDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBackgroundDrawable.getIntrinsicWidth();
    }

    @Override
    protected boolean onLevelChange(int level) {
        return mBackgroundDrawable.setLevel(level);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mBackgroundDrawable.setBounds(bounds);
        mArrowDrawable.setBounds(bounds);
    }
}
