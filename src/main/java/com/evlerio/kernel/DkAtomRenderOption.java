package com.evlerio.kernel;

import android.graphics.Bitmap;

/**
 * Options to draw one atom (an image, a formula) of a page into a bitmap.
 */
public class DkAtomRenderOption {
    public int mWidth = 0;
    public int mHeight = 0;
    public Bitmap mBitmap = null;
    public DkArgbColor mTextColor = null;
    public DkArgbColor mNightColor = null;
    public boolean mOptimizeForNight = false;
    public boolean mOptimizeForDarkBackground = false;
    public float mScale = 1.0f;
}
