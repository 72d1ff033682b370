package com.evlerio.kernel;

import android.graphics.Bitmap;

/**
 * What to draw of a fixed page: the page number, the part of the page box, the scale and the target bitmap.
 */
public class DkRenderInfo {
    public long mPageNum = 0;
    public DkBox mPageRect = null;
    public float mScale = 1.0f;
    public Bitmap mBitmap = null;
}
