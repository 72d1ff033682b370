/*
 * Bitmap-backed cache entries and region-aware keys for AsyncCache. BitmapData holds one bitmap
 * through its lifecycle: onAlloc creates it, onReuse takes it over from another entry, onFillData
 * hands it to the subclass's onFillBitmap, and onRecycle frees it. Each draw method renders only
 * when checkAccess and isFilled both return true. BitmapKey.matchDegree scores how well another
 * key's region and scale overlap this key's.
 */
package com.evlerio.reader.common.cache;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.evlerio.core.sys.AsyncCache;
import com.evlerio.reader.common.bitmap.BitmapUtils;

public class AsyncBitmapCache extends AsyncCache {
    public static abstract class BitmapData extends Data {
        /**
         * The requested size and config stay fixed; mBitmap may be larger than mWidth × mHeight
         * after onReuse.
         */
        private final int mWidth;
        private final int mHeight;
        private final Config mConfig;
        /**
         * These scratch rectangles are reset on every draw call rather than created anew each
         * time.
         */
        private final Rect mSrcRect = new Rect();
        private final Rect mDstRect = new Rect();
        private Bitmap mBitmap = null;

        public BitmapData(int width, int height, Config config) {
            mWidth = width;
            mHeight = height;
            mConfig = config;
        }

        /**
         * Draws the whole bitmap with its top-left corner at (x, y). The translate, scale,
         * translate sequence scales around that corner. For example, at scale 2 with x=10 and
         * y=10, bitmap pixel (5, 0) lands at (20, 10). Returns false when nothing is drawn.
         */
        public final boolean draw(Canvas canvas, int x, int y, float scale, Paint paint) {
            if (checkAccess()) {
                if (isFilled()) {
                    if (Float.compare(scale, 1.0f) == 0) {
                        canvas.drawBitmap(mBitmap, x, y, paint);
                    } else {
                        canvas.save();
                        canvas.translate(x, y);
                        canvas.scale(scale, scale);
                        canvas.translate(-x, -y);
                        canvas.drawBitmap(mBitmap, x, y, paint);
                        canvas.restore();
                    }
                    return true;
                }
            }
            return false;
        }

        public final boolean draw(Canvas canvas, int dstX, int dstY, int srcLeft, int srcTop, int srcRight,
                int srcBottom, float scale, Paint paint) {
            if (checkAccess()) {
                if (isFilled()) {
                    mSrcRect.set(srcLeft, srcTop, srcRight, srcBottom);
                    // The destination keeps the source's size before scaling. For example, source
                    // (0, 0, 100, 50) drawn at (20, 30) gives destination (20, 30, 120, 80).
                    mDstRect.set(dstX, dstY, dstX + mSrcRect.width(), dstY + mSrcRect.height());

                    canvas.save();
                    if (Float.compare(scale, 1.0f) == 0) {
                        canvas.clipRect(mDstRect);
                        canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, paint);
                    } else {
                        canvas.translate(dstX, dstY);
                        canvas.scale(scale, scale);
                        canvas.translate(-dstX, -dstY);
                        // Clipping after the scale limits the drawing to the scaled destination
                        // area.
                        canvas.clipRect(mDstRect);
                        canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, paint);
                    }
                    canvas.restore();

                    return true;
                }
            }
            return false;
        }

        /**
         * minBytes follows the requested size. usedBytes follows the bitmap actually held: 0 with
         * none, and more than minBytes after taking over a larger bitmap.
         */
        @Override
        public final int minBytes() {
            return BitmapUtils.sizeOfBitmap(mWidth, mHeight, mConfig);
        }

        @Override
        public final int usedBytes() {
            return BitmapUtils.sizeOfBitmap(mBitmap);
        }

        @Override
        protected final boolean onAlloc() {
            // The public createBitmap can still throw OutOfMemoryError after its single retry;
            // that error propagates out of this method.
            mBitmap = BitmapUtils.createBitmap(mWidth, mHeight, mConfig);
            return true;
        }

        /**
         * Takeover needs four things: the exact same class, a live bitmap, the same config, and a
         * bitmap at least as large in both dimensions. For example, a 256 × 256 entry can take a
         * 512 × 512 bitmap. The donor is left with no bitmap, and the extra area keeps its old
         * pixels and is still drawn by draw(Canvas, int, int, float, Paint).
         */
        @Override
        protected final boolean onReuse(Data data) {
            if (!data.getClass().equals(getClass())) {
                return false;
            }

            BitmapData bitmapData = (BitmapData) data;

            if (bitmapData.mBitmap == null) {
                return false;
            }

            if (mConfig != bitmapData.mBitmap.getConfig()) {
                return false;
            }

            // Take over the other bitmap only if it is large enough.
            if (mWidth <= bitmapData.mBitmap.getWidth() && mHeight <= bitmapData.mBitmap.getHeight()) {
                mBitmap = bitmapData.mBitmap;
                bitmapData.mBitmap = null;
                return true;
            }

            return false;
        }

        @Override
        protected final void onRecycle() {
            // The bitmap is released only once. A bitmap that is already recycled keeps its
            // reference.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        @Override
        protected final void onFillData() {
            onFillBitmap(mBitmap);
        }

        /**
         * Subclasses paint their content into the bitmap held at that moment.
         */
        protected abstract void onFillBitmap(Bitmap bitmap);
    }

    /**
     * The region is copied when the key is built, so later changes to the caller's rectangle don't
     * affect this key.
     */
    public static class BitmapKey extends AsyncCache.Key {
        private final RectF mRegion;
        private final float mScale;
        private final int mQuality;

        public BitmapKey(String tag, String name, RectF region) {
            this(tag, name, region, 1.0f);
        }

        public BitmapKey(String tag, String name, Rect region, float scale) {
            super(tag, name);

            mRegion = new RectF(region);
            mScale = scale;
            mQuality = Integer.MAX_VALUE;
        }

        public BitmapKey(String tag, String name, RectF region, float scale) {
            super(tag, name);

            mRegion = new RectF(region);
            mScale = scale;
            mQuality = Integer.MAX_VALUE;
        }

        public RectF getRegion() {
            return mRegion;
        }

        public float getScale() {
            return mScale;
        }

        @Override
        public int matchDegree(Key key) {
            BitmapKey bitmapKey = (BitmapKey) key;

            RectF src = new RectF(mRegion);
            RectF dst = new RectF(bitmapKey.mRegion);

            if (!TextUtils.equals(getTag(), key.getTag())) {
                return 0;
            }

            if ((Float.compare(mScale, bitmapKey.mScale) == 0) && src.contains(dst)) {
                return Integer.MAX_VALUE;
            }

            // intersect() shrinks src to the overlap, so area below holds the overlap area and
            // intersectedArea holds the other key's whole area.
            if (!src.intersect(dst)) {
                return 0;
            }

            double area = src.width() * src.height();
            double intersectedArea = dst.width() * dst.height();

            // Example: this region (0, 0, 100, 100) at scale 1 and another (50, 0, 150, 100) at
            // scale 2. The overlap is 5000 of the other's 10000, and the scale ratio is 0.5, so
            // the score is 0.25 × Integer.MAX_VALUE = 536,870,911.
            return (int) Math.floor((Math.min(mScale, bitmapKey.mScale) / Math.max(mScale, bitmapKey.mScale))
                    * (area / intersectedArea) * Integer.MAX_VALUE);
        }
    };
}
