/*
 * Static helpers that size, allocate, copy and decode Android bitmaps, with a retry path for when
 * memory runs short. Most allocation and decode methods wrap their work in a BitmapCreator and
 * pass it to the private createBitmap(Context, BitmapCreator, Options). That method runs the
 * creator and, on an OutOfMemoryError or a null result, asks every registered BitmapsRecycler to
 * free bitmaps, then runs the same creator again. The recycler list is static state shared by all
 * callers and is guarded by locking on the list itself. safeCreateBitmap adds an unlimited retry
 * loop on top of the public createBitmap.
 */
package com.evlerio.reader.common.bitmap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.evlerio.reader.common.bitmap.BitmapsRecycler.RecycleReason;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class BitmapUtils {
    /**
     * Registry of callbacks that recycleBitmaps invokes in registration order. Every read or write
     * locks on this list, and register keeps out duplicates.
     */
    private static final LinkedList<BitmapsRecycler> mRecyclers = new LinkedList<BitmapsRecycler>();

    private BitmapUtils() {
    }

    /**
     * The estimate is width × height × bytes per pixel, computed in int arithmetic, so products
     * past Integer.MAX_VALUE wrap. For example, 100 × 50 at ARGB_8888 gives 100 × 50 × 4 = 20,000.
     */
    public static int sizeOfBitmap(int w, int h, Config config) {
        return w * h * pixelBytes(config);
    }

    /**
     * A null bitmap counts as 0 bytes, so an empty slot adds nothing to a total.
     */
    public static int sizeOfBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        return sizeOfBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }

    /**
     * The config must not be null, because a switch on a null enum throws NullPointerException.
     */
    public static int pixelBytes(Config config) {
        // The default of 4 covers ARGB_8888 and any config not listed below.
        int bytes = 4;

        switch (config) {
            case ALPHA_8:
                bytes = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytes = 2;
                break;
        }

        return bytes;
    }

    /**
     * Before API 14, Canvas has no maximum-size query, so a fixed 2048 is returned instead.
     */
    @TargetApi(14)
    public static int getMaxBitmapWidth(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return canvas.getMaximumBitmapWidth();
        }
        return 2048;
    }

    @TargetApi(14)
    public static int getMaxBitmapHeight(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return canvas.getMaximumBitmapHeight();
        }
        return 2048;
    }

    /**
     * contains() compares with equals, so registering the same recycler twice leaves only one
     * entry.
     */
    public static void registerBitmapRecycler(BitmapsRecycler recycler) {
        synchronized (mRecyclers) {
            if (!mRecyclers.contains(recycler)) {
                mRecyclers.add(recycler);
            }
        }
    }

    /**
     * Removing a recycler that was never registered has no effect.
     */
    public static void unregisterBitmapRecycler(BitmapsRecycler recycler) {
        synchronized (mRecyclers) {
            mRecyclers.remove(recycler);
        }
    }

    /**
     * Clearing focus and pressed state first makes the view draw without those states. The bitmap
     * takes the view's current width and height.
     */
    public static Bitmap getBitmapFromView(View view) {
        view.clearFocus();
        view.setPressed(false);

        Bitmap bitmap = com.evlerio.core.ui.BitmapUtils.safeCreateBitmap(view.getWidth(), view.getHeight(),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * The whole stream is read into memory so the bytes can be decoded more than once. Returns
     * null for a null stream or a failed read. The stream is not closed here.
     */
    public static Bitmap getZoomedBitmap(Context context, InputStream is, int scale) {
        if (is == null) {
            return null;
        }
        byte[] data;
        try {
            data = readFully(is);
        } catch (IOException e) {
            return null;
        }
        Options option = new Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, option);
        option.inJustDecodeBounds = false;
        // scale becomes inSampleSize; for example, 4 decodes at about a quarter of the width and
        // height.
        option.inSampleSize = scale;

        return decodeByteArray(context, data, 0, data.length, option);
    }

    /**
     * Reads to end of stream in 8 KB chunks and returns the bytes collected. Closing the stream is
     * left to the caller.
     */
    private static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Width and height are raised to at least 1. The loop has no retry limit: after each
     * OutOfMemoryError it waits 50 ms, then 100 ms, 150 ms and so on. Each attempt already
     * includes createBitmap's own single recycle-and-retry.
     */
    public static Bitmap safeCreateBitmap(int width, int height, Config config) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);

        for (int i = 0;; i++) {
            try {
                return createBitmap(width, height, config);
            } catch (OutOfMemoryError e) {

                e.printStackTrace();

                // Let the collector run, waiting a little longer on each attempt.
                try {
                    System.gc();
                    Thread.sleep(50 * (i + 1));
                } catch (InterruptedException e2) {
                    //  ignored
                }
            }
        }
    }

    /**
     * With no context and no options, the null-result retry never runs; only the OutOfMemoryError
     * branch of the private helper applies.
     */
    public static Bitmap createBitmap(final int width, final int height, final Config config) {
        return createBitmap(null, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config);
            }
        }, null);
    }

    /**
     * The colors array must hold at least width × height entries for the platform call to succeed.
     */
    public static Bitmap createBitmap(final int[] colors, final int width, final int height,
            final Config config) {
        return createBitmap(null, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return Bitmap.createBitmap(colors, Math.max(width, 1), Math.max(height, 1), config);
            }
        }, null);
    }

    /**
     * Bitmap.createBitmap(src) may return src itself when it is immutable. createNewCopyOfBitmap
     * always asks for a new mutable copy.
     */
    public static Bitmap copyBitmap(final Bitmap src) {
        return createBitmap(null, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return Bitmap.createBitmap(src);
            }
        }, null);
    }

    public static Bitmap createNewCopyOfBitmap(final Bitmap src) {
        return createBitmap(null, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return src.copy(src.getConfig(), true);
            }
        }, null);
    }

    /**
     * Scales all of src to fill all of dst, stretching it if the aspect ratios differ. dst must be
     * mutable for a Canvas to draw into it.
     */
    public static void copyBitmap(Bitmap src, Bitmap dst) {
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, dst.getWidth(), dst
                .getHeight()), paint);
    }

    public static Bitmap decodeStream(Context context, final InputStream is) {
        return decodeStream(context, is, null);
    }

    /**
     * Without a context, a null decode result is returned as is, with no retry.
     */
    public static Bitmap decodeStream(final InputStream is, final Options options) {
        return decodeStream(null, is, options);
    }

    /**
     * options is also passed to the helper, so a bounds-only decode, which returns null by design,
     * skips the retry.
     */
    public static Bitmap decodeStream(Context context, final InputStream is, final Options options) {
        return createBitmap(context, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return BitmapFactory.decodeStream(is, null, options);
            }
        }, options);
    }

    public static Bitmap decodeResource(final Context context, final int id) {
        return decodeResource(context, id, null);
    }

    public static Bitmap decodeResource(final Context context, final int id, final Options options) {
        return createBitmap(context, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return BitmapFactory.decodeResource(context.getResources(), id, options);
            }
        }, options);
    }

    /**
     * Decodes at a power-of-two reduction that fits maxWidth × maxHeight, in RGB_565.
     */
    public static Bitmap decodeFile(final Context context, final String file, final int maxWidth,
            final int maxHeight) {
        return createBitmap(context, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return internalDecodeFile(context, file, maxWidth, maxHeight);
            }
        }, null);
    }

    /**
     * A first pass reads only the dimensions, the loop picks a sample size, and a second pass
     * decodes. If the file can't be read, outWidth and outHeight are -1, the bounds pass at once,
     * and the final decode returns null.
     */
    private static Bitmap internalDecodeFile(Context context, String file, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, opts);

        int width = opts.outWidth;
        int height = opts.outHeight;

        int k = 1;

        // Raise the sample size until the decoded image fits the requested bounds.
        for (;;) {
            if (width <= maxWidth && height <= maxHeight) {
                break;
            }

            // Worked example for a 3000 × 2000 image with 1024 × 1024 bounds: k=2 gives 1500 ×
            // 1000, which is still too wide, and k=4 gives 750 × 500, which fits, so inSampleSize
            // is 4.
            k *= 2;
            width = opts.outWidth / k;
            height = opts.outHeight / k;
        }

        opts.inSampleSize = k;
        opts.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeFile(file, opts);
    }

    @SuppressLint("NewApi")
    public static Bitmap decodeFileDescriptor(final Context context, final FileDescriptor fd, final Rect outPadding,
            final Options opts) {
        return createBitmap(context, new BitmapCreator() {
            @Override
            public Bitmap create() {
                // A caller's inBitmap is used only on API 16 and later. On API 11 to 15 it is
                // cleared first, which changes the caller's Options object in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && opts != null && opts.inBitmap != null) {
                    return BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && opts != null) {
                        opts.inBitmap = null;
                    }
                    return BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
                }
            }
        }, opts);
    }

    public static Bitmap decodeFile(final Context context, final String file) {
        return createBitmap(context, new BitmapCreator() {
            @Override
            public Bitmap create() {
                return BitmapFactory.decodeFile(file);
            }
        }, null);
    }

    /**
     * Returns null if the file can't be opened. The stream is closed in every case, after the
     * descriptor decode has finished.
     */
    public static Bitmap decodeFile(final Context context, final String file, Options opts) {
        Bitmap bitmap = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            bitmap = decodeFileDescriptor(context, fis.getFD(), null, opts);
        } catch (IOException e) {
            //  ignored
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    //  ignored
                }
            }
        }

        return bitmap;
    }

    public static Bitmap decodeByteArray(Context context, byte[] data, int offset, int length) {
        return decodeByteArray(context, data, offset, length, null);
    }

    public static Bitmap decodeByteArray(final Context context, final byte[] data, final int offset, final int length,
            final Options opts) {
        return createBitmap(context, new BitmapCreator() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public Bitmap create() {
                // Same inBitmap rule as decodeFileDescriptor: it is kept only from API 16 on, and
                // is otherwise cleared in the caller's Options.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && opts != null && opts.inBitmap != null) {
                    return BitmapFactory.decodeByteArray(data, offset, length, opts);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && opts != null) {
                    opts.inBitmap = null;
                }
                return BitmapFactory.decodeByteArray(data, offset, length, opts);
            }
        }, opts);
    }

    /**
     * There is at most one retry per branch. A null result, given a context and a full decode, is
     * retried; past 90% heap use, recyclers run first and the thread waits 200 ms. A thrown
     * OutOfMemoryError always triggers a recycle, a 200 ms wait and one more attempt.
     */
    private static Bitmap createBitmap(Context context, BitmapCreator creator, Options opt) {
        try {
            Bitmap bmp = creator.create();

            // Bounds-only decodes return null on purpose, so they are never retried.
            if (opt == null || !opt.inJustDecodeBounds) {
                if (bmp == null && context != null) {
                    long mhu = getHeapUsage(context);
                    long mfs = getMaxHeapSize(context);

                    // Heap is nearly full: ask registered recyclers to free bitmaps before retrying.
                    if (mhu / (float) mfs > 0.9f) {
                        recycleBitmaps(RecycleReason.OutOfMemory);

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            //  ignored
                        }
                    }
                    bmp = creator.create();
                }
            }

            return bmp;
        } catch (OutOfMemoryError e) {
            recycleBitmaps(RecycleReason.OutOfMemory);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                //  ignored
            }

            // This second attempt is not caught, so another OutOfMemoryError reaches the caller.
            return creator.create();
        }
    }

    private static long getHeapUsage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        // dalvikPss is reported in kilobytes; multiplying by 1024L turns it into bytes in long
        // arithmetic.
        return am.getProcessMemoryInfo(new int[] { pid })[0].dalvikPss * 1024L;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static long getMaxHeapSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is in megabytes, so 256 becomes 268,435,456 bytes. The large class is
        // used from API 11 on.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? am.getLargeMemoryClass() : am.getMemoryClass()) * 1024L * 1024L;
    }

    /**
     * Recyclers are copied while the lock is held and called after it is released. A callback can
     * then register or unregister without changing the list being iterated. System.gc() runs after
     * all recyclers have finished.
     */
    public static void recycleBitmaps(RecycleReason reason) {
        List<BitmapsRecycler> recyclers;

        synchronized (mRecyclers) {
            recyclers = new LinkedList<BitmapsRecycler>(mRecyclers);
        }

        for (BitmapsRecycler recycler : recyclers) {
            recycler.recycleBitmaps(reason);
        }

        System.gc();
    }

    /**
     * Putting the creation step behind this interface lets the helper run exactly the same work
     * again when it retries.
     */
    private static interface BitmapCreator {
        public Bitmap create();
    }
}
