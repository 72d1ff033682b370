package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers that answer null instead of failing when memory runs short.
 */
public class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * The bytes a bitmap of this size and format takes.
     */
    public static int sizeOfBitmap(int width, int height, Bitmap.Config config) {
        int bytesPerPixel;
        if (config == Bitmap.Config.ALPHA_8) {
            bytesPerPixel = 1;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            bytesPerPixel = 2;
        } else if (config == Bitmap.Config.RGBA_F16) {
            bytesPerPixel = 8;
        } else {
            bytesPerPixel = 4;
        }
        return Math.max(0, width) * Math.max(0, height) * bytesPerPixel;
    }

    /**
     * A new bitmap; null when it cannot be had (no size or no memory, even after a collection).
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                return Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e2) {
                return null;
            }
        }
    }

    /**
     * As {@link #createBitmap}: a new bitmap, or null when it cannot be had.
     */
    public static Bitmap safeCreateBitmap(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    /**
     * The bitmap scaled to the size; null when it cannot be had.
     */
    public static Bitmap safeCreateScaledBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return null;
        }
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * A copy of the bitmap in its own format; null when it cannot be had.
     */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            return bitmap.copy(config, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The image resource decoded; null when it cannot be.
     */
    public static Bitmap decodeResource(Context context, int resId) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
