/*
 * Shows a picture that Glide loads asynchronously, with an optional default drawable shown until
 * the bitmap arrives. setPicUri and setBookCoverResource first clear the pending request through
 * resetUri, then start a bitmap load into the single BitmapTarget. That target's callbacks replace
 * mDrawable and invalidate the drawable. drawOnCanvas paints mDrawable into the bounds and clears
 * the redraw flag only after a loaded bitmap has been drawn. Painting starts with the shared
 * sPaint, which is copied before any per-instance alpha or color filter is set.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.ui.BitmapUtils;

public class PicDrawable extends Drawable {
    /**
     * Shared by every instance, with filtering and anti-aliasing enabled in the static block;
     * setColorMatrix and setAlpha copy it before changing anything.
     */
    public static final Paint sPaint = new Paint();
    private final Context mContext;
    private Paint mPaint = null;
    private String mPicUri = null;
    private Drawable mPicForegroundDrawable = null;
    private PicStretch mPicStretch = PicStretch.SCALE_INSIDE;
    private PicDrawableListener mPicListener = null;
    private Drawable mDefaultPicDrawable;
    private Drawable mDrawable = null;
    private ColorMatrix mColorMatrix;
    private BitmapTarget bitmapSimpleTarget;
    private float mCornerRadius = 0.0f;
    /**
     * Stays true until a loaded bitmap has been drawn once, and is set back to true whenever a new
     * bitmap arrives.
     */
    private boolean mNeedsRedraw = true;
    private boolean mResourceReady = false;

    public PicDrawable(Context context) {
        mContext = context.getApplicationContext();
        mPaint = sPaint;
        // One target serves every load, so Glide.clear on it in resetUri cancels whatever request
        // was still running.
        bitmapSimpleTarget = new BitmapTarget();
    }

    public final Drawable getPicForeground() {
        return mPicForegroundDrawable;
    }

    public final void setPicForeground(Drawable drawable) {
        if (mPicForegroundDrawable != drawable) {
            mPicForegroundDrawable = drawable;
            invalidateSelf();
        }
    }

    @SuppressWarnings("deprecation")
    public final void setDefaultPic(int resId) {
        mDefaultPicDrawable = mContext.getResources().getDrawable(resId);
    }

    public final void setDefaultPic(Drawable drawable) {
        mDefaultPicDrawable = drawable;
    }

    public final String getPicUri() {
        return mPicUri;
    }

    public final void setPicUri(String picUri) {
        // Setting the same URI again does not reload: an empty URI just shows the default, and a
        // non-empty one returns once its request already holds a resource.
        if (showDefault(picUri)) return;
        resetUri(picUri);
        if (TextUtils.isEmpty(mPicUri)) {
            return;
        } else if (UriUtils.matchesScheme(mPicUri, "http", "https")) {
            GlideUrl glideUrl = new GlideUrl(mPicUri, new LazyHeaders.Builder()
                    .addHeader("Accept-Encoding", "gzip,deflate,sdch")
                    .build());
            load(glideUrl);
        } else {
            load(mPicUri);
        }
    }

    public final void setBookCoverResource(BookCoverLoader.BookCoverResource bookResource) {
        // A resource with no key is handled like a plain URI; with a key, the resource object
        // itself becomes the Glide model.
        if (TextUtils.isEmpty(bookResource.getKey()))
            setPicUri(bookResource.getPath());
        else {
            if (showDefault(bookResource.getPath()))
                return;
            resetUri(bookResource.getPath());
            if (TextUtils.isEmpty(mPicUri)) {
                return;
            } else if (mDefaultPicDrawable != null) {
                Glide.with(mContext).load(bookResource).asBitmap()
                        .placeholder(mDefaultPicDrawable).error(mDefaultPicDrawable)
                        .into(bitmapSimpleTarget);
            } else {
                if (TextUtils.isEmpty(bookResource.getPath())) {
                    if (mPicListener != null) {
                        mPicListener.onPicError(this);
                        invalidateSelf();
                        return;
                    }
                }
                Glide.with(mContext).load(bookResource).asBitmap()
                        .into(bitmapSimpleTarget);
            }
        }
    }

    /**
     * Only acts when uri equals the current mPicUri, with two nulls counting as equal; it swaps in
     * the default without invalidating.
     */
    private boolean showDefault(final String uri) {
        if (TextUtils.equals(uri, mPicUri)) {
            if (TextUtils.isEmpty(uri)) {
                mDrawable = mDefaultPicDrawable;
                return true;
            } else if (bitmapSimpleTarget.getRequest().isResourceSet()) {
                return true;
            }
        }
        return false;
    }

    private void resetUri(String picUri) {
        // Clearing first stops a late callback from the old request from replacing the new
        // picture; the default is then shown until the new load delivers.
        Glide.clear(bitmapSimpleTarget);
        mPicUri = picUri;
        mDrawable = mDefaultPicDrawable;
        invalidateSelf();
    }

    private void load(Object o) {
        // With a default set, it serves as both placeholder and error drawable, so onLoadCleared
        // and onLoadFailed hand it back as mDrawable.
        if (mDefaultPicDrawable != null) {
            Glide.with(mContext).load(o).asBitmap()
                    .placeholder(mDefaultPicDrawable)
                    .error(mDefaultPicDrawable)
                    .into(bitmapSimpleTarget);
        } else {
            if (TextUtils.isEmpty(o.toString())) {
                if (mPicListener != null) {
                    mPicListener.onPicError(this);
                    invalidateSelf();
                    return;
                }
            }
            Glide.with(mContext).load(o).asBitmap().into(bitmapSimpleTarget);
        }
    }

    /**
     * Shrinks the bitmap to fit the screen, keeping its aspect ratio and using the larger overflow
     * ratio. For a 1080x1920 screen and a 2160x1920 bitmap, the ratios are 2.0 and 1.0, so the
     * else branch gives 1920*1.0/2.0 = 960 and the result is 1080x960. Bitmaps that fit in both
     * dimensions are returned unchanged.
     */
    private Bitmap resizeTooBigBitmap(Bitmap bitmap) {
        int screenWidth = ReaderUi.getScreenWidth(mContext);
        int screenHeight = ReaderUi.getScreenHeight(mContext);
        float widthSubscale = bitmap.getWidth() / (float) screenWidth;
        float heightSubscale = bitmap.getHeight() / (float) screenHeight;
        if (heightSubscale > 1 || widthSubscale > 1) {
            if (heightSubscale > widthSubscale) {
                int pixels = (int) (screenWidth * widthSubscale / heightSubscale);
                return BitmapUtils.safeCreateScaledBitmap(bitmap, pixels, screenHeight);
            } else {
                int pixels = (int) (screenHeight * heightSubscale / widthSubscale);
                return BitmapUtils.safeCreateScaledBitmap(bitmap, screenWidth, pixels);
            }
        }
        return bitmap;
    }

    public final void setPicStretch(PicStretch stretch) {
        if (mPicStretch != stretch) {
            mPicStretch = stretch;
            invalidateSelf();
        }
    }

    public final void setColorMatrix(ColorMatrix matrix) {
        // The shared paint is copied before a filter is attached to it, and a null matrix removes
        // the filter.
        if (matrix != null && mPaint == sPaint) {
            mPaint = new Paint(sPaint);
        }
        if (mColorMatrix != matrix) {
            mColorMatrix = matrix;
            mPaint.setColorFilter(mColorMatrix == null ? null : new ColorMatrixColorFilter(mColorMatrix));
            invalidateSelf();
        }
    }

    public final void setCornerRadius(float radius) {
        mCornerRadius = radius;
    }

    @Override
    public void setAlpha(int alpha) {
        // An alpha of 255 needs no copy, because a new Paint is fully opaque and the shared one
        // keeps that alpha.
        if (alpha != 255 && mPaint == sPaint) {
            mPaint = new Paint(sPaint);
        }
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public final float getCornerRadius() {
        return mCornerRadius;
    }

    public final boolean needsRedraw() {
        return mNeedsRedraw;
    }

    /**
     * Bitmaps are drawn directly with mPaint, so alpha and the color filter apply, and the whole
     * bitmap is stretched to the bounds. Any other drawable, such as the default, draws itself
     * without mPaint.
     */
    public void drawOnCanvas(Canvas canvas) {
        if (mDrawable == null) {
            return;
        }
        mDrawable.setBounds(getBounds());
        if (mDrawable instanceof BitmapDrawable && ((BitmapDrawable) mDrawable).getBitmap() != null) {
            canvas.drawBitmap(((BitmapDrawable) mDrawable).getBitmap(), null, getBounds(), mPaint);
        } else {
            mDrawable.draw(canvas);
        }
        // Drawing the placeholder keeps needsRedraw true; only a drawn bitmap clears it.
        if (mResourceReady) mNeedsRedraw = false;
    }

    @Override
    public void draw(Canvas canvas) {
        drawOnCanvas(canvas);
    }

    public final void setPicListener(PicDrawableListener listener) {
        mPicListener = listener;
    }

    public interface PicDrawableListener {
        void onPicCompleted(Bitmap bitmap);

        void onPicError(final PicDrawable imageView);
    }

    static {
        sPaint.setFilterBitmap(true);
        sPaint.setAntiAlias(true);
    }

    private class BitmapTarget extends SimpleTarget<Bitmap> {
        @android.annotation.SuppressLint("NewApi")
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // The listener receives the bitmap after resizing, which is the same one that gets
            // drawn.
            Bitmap bitmap = resizeTooBigBitmap(resource);
            mDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            if (mPicListener != null) mPicListener.onPicCompleted(bitmap);
            mResourceReady = true;
            mNeedsRedraw = true;
            invalidateSelf();
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            mDrawable = placeholder;
            invalidateSelf();
        }

        @Override
        public void onLoadFailed(Exception e, Drawable placeholder) {
            // Glide passes the error drawable here, which is the default when one was set.
            mDrawable = placeholder;
            if (mPicListener != null) mPicListener.onPicError(PicDrawable.this);
            invalidateSelf();
        }
    }
}
