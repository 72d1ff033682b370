/*
 * Draws a large surface through bitmaps held in an AsyncCache, which fills them through the
 * subclass's onRenderVisible. Each draw computes a render region around the visible bounds, keys
 * it with the scale and juggles two entries: mDrawingData, the bitmap being painted, and
 * mRenderingData, a newly added entry awaiting fill. Entries are ranked by matchDegree against the
 * wanted key, where 0 means unusable and Integer.MAX_VALUE an exact match. An inexact draw
 * invalidates itself so later frames can swap in a better filled entry.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.evlerio.core.sys.AsyncCache;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.common.cache.AsyncBitmapCache;

public abstract class AsyncDrawable extends Drawable {
    private final AsyncCache mCache;
    private final Bitmap.Config mConfig;
    private final Rect mVisibleBounds = new Rect();
    private float mScale = 1;
    /**
     * Extra fraction of the maximum visible size added around the view when rendering: 25% in
     * width and 60% in height.
     */
    private float mPreviewWidth = 0.25f;
    private float mPreviewHeight = 0.6f;
    /**
     * At 0, no margin is added and the render bounds stay the visible bounds clipped to the scaled
     * size.
     */
    private int mMaxVisibleWidth = 0;
    private int mMaxVisibleHeight = 0;
    private CacheData mDrawingData = null;
    private CacheData mRenderingData = null;

    public AsyncDrawable(Bitmap.Config config, AsyncCache cache) {
        this.mConfig = config;
        this.mCache = cache;
    }

    public final AsyncCache getCache() {
        return mCache;
    }

    public final void setMaxVisibleWidth(int value) {
        if (mMaxVisibleWidth != value) {
            mMaxVisibleWidth = value;
        }
    }

    public final void setMaxVisibleHeight(int value) {
        if (mMaxVisibleHeight != value) {
            mMaxVisibleHeight = value;
        }
    }

    public final void setVisibleBounds(Rect bounds) {
        mVisibleBounds.set(bounds);
    }

    public final void setVisibleBounds(int left, int top, int right, int bottom) {
        mVisibleBounds.set(left, top, right, bottom);
    }

    /**
     * Hands both entries back to the cache so the next draw starts from nothing.
     */
    public final void discardCache() {
        if (mDrawingData != null) {
            mCache.discardData(mDrawingData);
            mDrawingData = null;
        }
        if (mRenderingData != null) {
            mCache.discardData(mRenderingData);
            mRenderingData = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);

        final Rect renderBounds = calcRenderBounds(mVisibleBounds, BitmapUtils.getMaxBitmapWidth(canvas), BitmapUtils.getMaxBitmapHeight(canvas));
        final CacheKey key = new CacheKey(renderBounds, mScale);
        boolean perfect = false;

        // An entry that became empty or no longer matches at all is returned to the cache before
        // anything else uses it.
        if (mDrawingData != null)
            if (mDrawingData.isEmpty() || mDrawingData.mKey.matchDegree(key) == 0) {
                mCache.discardData(mDrawingData);
                mDrawingData = null;
            }
        if (mRenderingData != null)
            if (mRenderingData.isEmpty() || mRenderingData.mKey.matchDegree(key) == 0) {
                mCache.discardData(mRenderingData);
                mRenderingData = null;
            }

        if (mDrawingData == null) {
            mDrawingData = (CacheData) mCache.acquireData(key, 1);
        } else {
            // Asks the cache again with degree + 1 as the second argument. The answer replaces the
            // displayed entry only once filled; otherwise it is released at once, so a half-filled
            // bitmap is never shown.
            int degree = mDrawingData.mKey.matchDegree(key);
            if (degree < Integer.MAX_VALUE) {
                CacheData data = (CacheData) mCache.acquireData(key, degree + 1);
                if (data != null) {
                    if (data.isFilled()) {
                        mCache.discardData(mDrawingData);
                        mDrawingData = data;
                    } else {
                        mCache.releaseData(data);
                    }
                }
            }
        }

        if (mDrawingData != null) {
            if (mDrawingData.mKey.matchDegree(key) == Integer.MAX_VALUE) {
                perfect = true;
            }
            // Maps the cached region onto the current scale. For example, an entry made at scale 1
            // and drawn at scale 2 is stretched twice, and its left edge of 100 lands at 200.
            int drawnLeft = Math.round(mDrawingData.mKey.getRegion().left * mScale);
            int drawnTop = Math.round(mDrawingData.mKey.getRegion().top * mScale);
            float scale = mScale / mDrawingData.mKey.getScale();
            if (!mDrawingData.draw(canvas, drawnLeft, drawnTop, scale, null)) {
                drawEmpty(canvas);
            } else if (!perfect) {
                invalidateSelf();
            }
        } else {
            drawEmpty(canvas);
        }

        // 只在后台无渲染任务且当前缓存不完全匹配时创建新的缓存
        if (mRenderingData == mDrawingData)
            mRenderingData = null;
        // A pending entry that is filled no longer needs watching, so the next inexact draw may
        // queue a new one.
        if (mRenderingData != null) {
            if (mRenderingData.isFilled())
                mRenderingData = null;
        }
        if (mRenderingData == null && !perfect) {
            // The field keeps the added entry to check its fill state on later draws, even after
            // releaseData is called on it.
            mRenderingData = (CacheData) mCache.addData(key, new CacheData(key));
            mCache.releaseData(mRenderingData);
        }

        canvas.restore();
    }

    private class CacheKey extends AsyncBitmapCache.BitmapKey {
        public CacheKey(Rect region, float scale) {
            // Ties each key to this drawable's class name and toString() value, as well as to the
            // region and scale.
            super(AsyncDrawable.this.getClass().toString(), AsyncDrawable.this.toString(), region, scale);
        }
    }

    private class CacheData extends AsyncBitmapCache.BitmapData {
        private final AsyncBitmapCache.BitmapKey mKey;

        public CacheData(CacheKey key) {
            // Bitmap size is the region size times the key scale, rounded: a 300x200 region at
            // scale 1.5 gives 450x300.
            super(Math.round(key.getRegion().width() * key.getScale()), Math.round(key.getRegion().height() * key.getScale()), mConfig);
            this.mKey = key;
        }

        @Override
        protected void onFillBitmap(Bitmap bmp) {
            onRenderVisible(bmp, mKey.getRegion(), mKey.getScale());
        }

        @Override
        protected void onFillCancel() {
        }
    }

    private void drawEmpty(Canvas canvas) {
        invalidateSelf();
    }

    /**
     * Expands the visible rect by the preview margins and clips it to the scaled drawable. It then
     * adjusts width and height in turns toward maximumArea, with each side capped by the canvas
     * bitmap limit, and finally makes the width even.
     */
    private Rect calcRenderBounds(Rect include, int maxWidth, int maxHeight) {
        if (include.isEmpty()) {
            return new Rect();
        }

        final Rect limit = new Rect(0, 0, getScaledWidth(), getScaledHeight());
        final Rect bounds = new Rect(include);

        int extendMaxWidth = (int) (mMaxVisibleWidth * (1 + mPreviewWidth));
        int extendMaxHeight = (int) (mMaxVisibleHeight * (1 + mPreviewHeight));
        // Example: a maximum visible size of 800x1000 extends to 1000x1600. An 800x1000 visible
        // rect then gains 100 on each side and 300 above and below.
        int noEnlargeWidth = Math.max(0, extendMaxWidth - bounds.width());
        int noEnlargeHeight = Math.max(0, extendMaxHeight - bounds.height());

        // enlarge by the preview margins
        bounds.inset(-(noEnlargeWidth / 2), -(noEnlargeHeight / 2));
        bounds.intersect(limit);

        // grow toward the maximum area, limited by the maximum bitmap size
        final int maximumArea = Math.min(extendMaxWidth * extendMaxHeight, limit.width() * limit.height());
        while ((bounds.width() * bounds.height() < maximumArea)) {
            int originWidth = bounds.width();
            int maximumWidth = Math.min(maximumArea / bounds.height(), maxWidth);
            bounds.inset(-((maximumWidth - bounds.width()) / 2), 0);
            bounds.intersect(limit);

            int originHeight = bounds.height();
            int maximumHeight = Math.min(maximumArea / bounds.width(), maxHeight);
            bounds.inset(0, -((maximumHeight - bounds.height()) / 2));
            bounds.intersect(limit);

            // stop when the bounds can no longer grow
            if (originWidth == bounds.width() && originHeight == bounds.height()) {
                break;
            }
        }
        // Adding one column to an odd width keeps the width even.
        int offset = bounds.width() % 2 != 0 ? 1 : 0;
        bounds.right = bounds.right + offset;
        return bounds;
    }

    protected int getScaledWidth() {
        return (int) (getIntrinsicWidth() * mScale);
    }

    protected int getScaledHeight() {
        return (int) (getIntrinsicHeight() * mScale);
    }

    /**
     * Subclass hook that paints region into bmp at scale; bmp was sized from the same region and
     * scale.
     */
    protected abstract void onRenderVisible(Bitmap bmp, RectF region, float scale);

    @Override
    public void setColorFilter(ColorFilter cf) {
        // ignore this
    }

    @Override
    public void setAlpha(int alpha) {
        // ignore this
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
