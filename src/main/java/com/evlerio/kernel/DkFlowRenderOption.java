/*
 * Plain holder of public render settings; every field starts as zero, null or false until the
 * caller sets it.
 */
package com.evlerio.kernel;

import android.graphics.Bitmap;

public class DkFlowRenderOption {
    public int mWidth = 0;
    public int mHeight = 0;
    public Bitmap mBitmap = null;
    public DkArgbColor mTextColor = null;
    public DkArgbColor mNightColor = null;
    public boolean mOptimizeForNight = false;
    public boolean mOptimizeForDarkBackground = false;
    public float mFontWeight = 0.0F;
}
