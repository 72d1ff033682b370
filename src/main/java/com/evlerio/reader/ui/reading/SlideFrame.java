/*
 * One slide with its own size that can render itself into a bitmap of a requested width and
 * height.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Bitmap;

public abstract class SlideFrame {
    public abstract int getHeight();

    public abstract int getWidth();

    public abstract Bitmap renderFrameBitmap(int width, int height);
}
