/*
 * Draws a live copy of another View, scaled into the drawable's bounds. setMirrorSource registers
 * a pre-draw callback on the source that holds the drawable only through a WeakReference. The
 * callback records the source's width and height as the intrinsic size and invalidates the
 * drawable when the size changes or the source is dirty. At draw time updateMirror runs the
 * onUpdateMirror or onClearMirror hook as needed, then the source is scaled from its intrinsic
 * size to the bounds. Subclasses can override the hooks; by default the source view is drawn
 * directly.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evlerio.core.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class MirrorDrawable extends Drawable {
    private View mMirrorSource = null;
    /**
     * mMirrorValid is false from invalidateSelf until the next updateMirror, and mMirrorEmpty is
     * true while no mirror content is kept.
     */
    private boolean mMirrorValid = false;
    private boolean mMirrorEmpty = true;
    /**
     * Stays -1 until the pre-draw callback first records the source's size.
     */
    private int mIntrinsicWidth = -1;
    private int mIntrinsicHeight = -1;
    private boolean mAutoUpdate = false;

    public View getMirrorSource() {
        return mMirrorSource;
    }

    public void setMirrorSource(View source) {
        if (mMirrorSource != source) {
            mMirrorSource = source;
            if (mMirrorSource != null) {
                // The WeakReference keeps the callback registered on the source from holding the
                // drawable reachable.
                bindMirror(new WeakReference<MirrorDrawable>(this), mMirrorSource);
                invalidateSelf();
            } else {
                // With no source, updateMirror calls onClearMirror if a mirror was showing.
                updateMirror();
            }
        }
    }

    public boolean getAutoUpdateMirror() {
        return mAutoUpdate;
    }

    public void setAutoUpdateMirror(boolean autoUpdate) {
        if (mAutoUpdate != autoUpdate) {
            mAutoUpdate = autoUpdate;
            if (mAutoUpdate) {
                // Turning auto update off registers nothing; an already queued callback just stops
                // re-registering after its next unchanged pass, and with a null source bindMirror
                // returns early.
                bindMirror(new WeakReference<MirrorDrawable>(this), mMirrorSource);
            }
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public void draw(Canvas canvas) {
        drawMirror(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public void invalidateSelf() {
        // Marks the mirror stale so the next draw runs onUpdateMirror again.
        mMirrorValid = false;
        super.invalidateSelf();
    }

    private void drawMirror(Canvas canvas) {
        updateMirror();
        if (mMirrorEmpty) {
            return;
        }
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // mMirrorEmpty being false here means updateMirror just saw a source with positive sizes,
        // so neither divisor is zero; a 200x100 source in 100x100 bounds gives sx 0.5 and sy 1.0.
        float sx = (float) bounds.width() / (float) mIntrinsicWidth;
        float sy = (float) bounds.height() / (float) mIntrinsicHeight;
        // save and restore keep the translate and scale from leaking into the caller's canvas.
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(sx, sy);
        onDrawMirror(canvas, mMirrorSource);
        canvas.restore();
    }

    private void updateMirror() {
        if (mMirrorSource == null || mIntrinsicWidth <= 0 || mIntrinsicHeight <= 0) {
            if (!mMirrorEmpty) {
                onClearMirror();
                mMirrorEmpty = true;
            }
        } else {
            // The hook runs only when the mirror is stale, and the flag is set valid in both
            // branches, so repeated draws skip the hooks until the next invalidateSelf.
            if (!mMirrorValid) {
                onUpdateMirror(mMirrorSource);
                mMirrorEmpty = false;
            }
        }
        mMirrorValid = true;
    }

    protected void onUpdateMirror(View source) {
    }

    protected void onClearMirror() {
    }

    protected void onDrawMirror(Canvas mirror, View source) {
        // The default draws the source view straight into the already translated and scaled
        // canvas.
        source.draw(mirror);
    }

    private static void bindMirror(final WeakReference<MirrorDrawable> mMirrorSet,
            final View mirror) {
        if (mMirrorSet == null) {
            return;
        }
        if (mirror == null) {
            return;
        }
        // Track size and dirty state of the source before each draw pass.
        UiUtils.callPreDraw(mirror, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                MirrorDrawable drawable = mMirrorSet.get();
                // The callback stops without re-registering once the drawable has been collected
                // or the drawable has switched to another source.
                if (drawable == null || drawable.mMirrorSource != mirror) {
                    return true;
                }
                boolean mirrorChanged = false;
                if (drawable.mIntrinsicWidth != mirror.getWidth() ||
                        drawable.mIntrinsicHeight != mirror.getHeight()) {
                    drawable.mIntrinsicWidth = mirror.getWidth();
                    drawable.mIntrinsicHeight = mirror.getHeight();
                    drawable.invalidateSelf();
                    mirrorChanged = true;
                } else if (drawable.mMirrorValid && mirror.isDirty()) {
                    drawable.invalidateSelf();
                    mirrorChanged = true;
                }
                if (mirrorChanged || drawable.mAutoUpdate) {
                    // Queues this same callback again for a later pass when something changed or
                    // auto update is on; otherwise this callback does not queue itself again.
                    UiUtils.callPreDraw(mirror, this);
                }
                return !mirrorChanged;
            }
        });
        // Invalidating the source forces a draw pass, so the pre-draw callback gets a chance to
        // run.
        mirror.invalidate();
    }
}
