/*
 * Lets a TextView that renders HTML show images loaded by Glide. Each image request returns an
 * empty placeholder drawable at once and starts an asynchronous bitmap load. When the bitmap
 * arrives, the placeholder gets the bitmap and its size, and the view's text is set again so it
 * lays out with the new bounds.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * 用于TextView显示HTML中的图片
 */
public class DkImageGetter implements Html.ImageGetter {

    private Context mContext;
    private TextView mTargetView;
    private BitmapDrawableWrapper mBitmapDrawableWrapper = null;
    /**
     * Target size for Glide; it is used only when both width and height are positive, otherwise
     * Glide chooses the size.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;

    public DkImageGetter(Context context, TextView textView) {
        mContext = context;
        mTargetView = textView;
    }

    public DkImageGetter(Context context, TextView textView, int imageWidth, int imageHeight) {
        this(context, textView);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    @Override
    public Drawable getDrawable(String url) {
        // Null or empty sources yield no drawable, so Html shows nothing for that image.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final BitmapDrawableWrapper drawableWrapper = new BitmapDrawableWrapper();
        mBitmapDrawableWrapper = drawableWrapper;
        BitmapRequestBuilder<String, Bitmap> builder = Glide
                .with(mContext)
                .load(url)
                .asBitmap()
                .fitCenter();
        if(mImageWidth > 0 && mImageHeight > 0) {
            builder.override(mImageWidth, mImageHeight);
        }
        // The returned placeholder keeps zero bounds until this callback runs, so the image takes
        // no space until it has loaded.
        builder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        drawableWrapper.setDrawable(bitmap);
                        drawableWrapper.setBounds(0, 0,
                                bitmap.getWidth(), bitmap.getHeight());
                        // Setting the same text again makes the TextView lay out again and pick up
                        // the placeholder's new bounds.
                        mTargetView.setText(mTargetView.getText());
                    }
        });
        return drawableWrapper;
    }

    /**
     * Draws the loaded bitmap itself at the top-left of the canvas, using the inherited paint.
     */
    private static class BitmapDrawableWrapper extends BitmapDrawable {
        private Bitmap mDrawable;

        public Bitmap getDrawable() {
            return mDrawable;
        }

        public void setDrawable(Bitmap mDrawable) {
            this.mDrawable = mDrawable;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (mDrawable != null) {
                canvas.drawBitmap(mDrawable, 0, 0, getPaint());
            }
        }
    }
}
