/*
 * Builds drawables for nine-patch resources. In HD mode it decodes the image by hand and draws it
 * with a custom drawable; in any other mode it uses Resources.getDrawable. In HD mode each
 * resource id is decoded at most once while decoding succeeds: the bitmap and its padding are kept
 * in a static map and shared by every drawable made for that id later. A failed decode returns
 * null, caches nothing, and is tried again on the next call.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FixNinePatchFactory {

    /**
     * Keyed only by resource id, so the bitmap decoded with the first caller's resources is reused
     * for every later call with that id, whatever the context.
     */
    private static Map<Integer, BitmapCache> sBitmapMap = new HashMap<Integer, BitmapCache>();

    public static Drawable fixNinePatch(Context context, int id) {
        Resources resources = context.getResources();
        Drawable drawable = null;
        if (DkApp.get().forHd()) {
            if (sBitmapMap.containsKey(id)) {
                BitmapCache bitmapCache = sBitmapMap.get(id);
                // Each call gets its own drawable, so alpha and bounds are not shared, but the
                // bitmap and padding Rect are.
                return new FixNinePatchDrawable(bitmapCache.mBitmap, bitmapCache.mBitmapPadding);
            } else {
                Bitmap bitmap = null;
                Rect bitmapPadding = new Rect();

                InputStream is = null;
                try {
                    final TypedValue value = new TypedValue();
                    is = resources.openRawResource(id, value);
                    // Decoding through decodeResourceStream keeps the nine-patch chunk on the
                    // bitmap and writes the image's padding into bitmapPadding.
                    bitmap = BitmapFactory.decodeResourceStream(resources, value, is, bitmapPadding, null);
                } catch (Exception e) {
                    // Any decode error leaves bitmap null, so the method returns null and nothing
                    // is cached.
                    bitmap = null;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
                if (bitmap != null) {
                    drawable = new FixNinePatchDrawable(bitmap, bitmapPadding);
                    sBitmapMap.put(id, new BitmapCache(bitmap, bitmapPadding));
                }
            }
        } else {
            // Outside HD mode nothing is cached; the platform handles the resource.
            drawable = resources.getDrawable(id);
        }

        return drawable;
    }

    private static class FixNinePatchDrawable extends Drawable {
        private final NinePatch mNinePatch;
        private int mAlpha = 255;
        private Rect mPadding = new Rect();

        public FixNinePatchDrawable(Bitmap bmp, Rect bitmapPadding) {
            // Stretch areas come from the chunk stored on the bitmap during decoding.
            mNinePatch = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
            // Copies the padding, so this drawable keeps its own Rect apart from the cached one.
            mPadding.set(bitmapPadding);
        }

        @Override
        public void draw(Canvas canvas) {
            // A new Paint is made on every draw, carrying the current alpha and bitmap filtering.
            final Paint paint = new Paint();
            paint.setAlpha(mAlpha);
            paint.setFilterBitmap(true);

            // Borrows a Rect from the shared pool and gives it back after drawing.
            final Rect bound = UiUtils.tempRects.acquire();
            bound.set(getBounds());

            mNinePatch.draw(canvas, bound, paint);

            UiUtils.tempRects.release(bound);
        }

        @Override
        public void setAlpha(int alpha) {
            mAlpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public boolean getPadding(Rect padding) {
            // Always reports the decoded nine-patch padding and returns true, so views take it
            // into account.
            padding.set(mPadding);
            return true;
        }

        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN.
            return 0;
        }
    }

    /**
     * Pairs a decoded bitmap with its padding so cache hits can build a drawable without decoding
     * again.
     */
    private static class BitmapCache {
        public final Bitmap mBitmap;
        public final Rect mBitmapPadding;

        public BitmapCache(Bitmap bitmap, Rect padding) {
            mBitmap = bitmap;
            mBitmapPadding = padding;
        }
    }
}
