/*
 * Pairs an ad with its first image, decoded to a bitmap; isValid reports true only after
 * preLoadBitmap has succeeded.
 */
package com.evlerio.reader.domain.ad;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

public class MimoSplashAdInfo {
    public MimoAdInfo mMimoAdInfo;

    private Bitmap mSplashBitmap;

    public Bitmap getSpashBitmap() {
        return mSplashBitmap;
    }

    public boolean preLoadBitmap(Context context) {
        try {
            // Glide's get() blocks until decoding ends. Any throwable, including one from an empty
            // image list, yields false.
            mSplashBitmap = Glide.with(context).load(mMimoAdInfo.mImageUrls.get(0).mUrl).asBitmap().into(-1, -1).get();
            return mSplashBitmap != null;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public boolean isValid() {
        return mMimoAdInfo != null && mSplashBitmap != null;
    }
}
