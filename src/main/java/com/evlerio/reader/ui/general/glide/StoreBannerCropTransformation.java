package com.evlerio.reader.ui.general.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Crops a store banner picture to fill its view (centred), whatever the picture's proportions.
 */
public class StoreBannerCropTransformation extends BitmapTransformation {
    public StoreBannerCropTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null || outWidth <= 0 || outHeight <= 0) {
            return toTransform;
        }
        final Bitmap reuse = pool.get(outWidth, outHeight, toTransform.getConfig() != null
                ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        return TransformationUtils.centerCrop(reuse, toTransform, outWidth, outHeight);
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
