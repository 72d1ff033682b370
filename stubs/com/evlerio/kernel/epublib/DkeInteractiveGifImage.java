// Stand-in for the native layout kernel: DkeInteractiveGifImage, an animated image of a page.
package com.evlerio.kernel.epublib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.evlerio.kernel.DkAtomRenderOption;
import com.evlerio.kernel.DkBox;

/**
 * An animated image; this stand-in shows its first frame (the image as a still).
 */
public class DkeInteractiveGifImage {
    private final byte[] mData;
    private final DkBox mBoundingBox;
    private final String mMainTitle;
    private final String mSubTitle;
    private int mWidth = 0;
    private int mHeight = 0;

    public DkeInteractiveGifImage(byte[] data, DkBox boundingBox, String mainTitle, String subTitle) {
        mData = data;
        mBoundingBox = boundingBox;
        mMainTitle = mainTitle;
        mSubTitle = subTitle;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        mWidth = Math.max(0, options.outWidth);
        mHeight = Math.max(0, options.outHeight);
    }

    public DkBox getBoundingBox() {
        return mBoundingBox;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getMainTitle() {
        return mMainTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public int getFrameCount() {
        return 1;
    }

    public int getDuration(int index) {
        return 100;
    }

    public long render(int frame, DkAtomRenderOption option) {
        Bitmap image = BitmapFactory.decodeByteArray(mData, 0, mData.length);
        if (image == null || option.mBitmap == null) {
            return 1;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(option.mScale, option.mScale);
        new Canvas(option.mBitmap).drawBitmap(image, matrix, null);
        image.recycle();
        return 0;
    }
}
