/*
 * Abstract comic frame that exposes its size and a point anchor, and renders itself into a bitmap
 * of a requested width and height.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;

public abstract class ComicFrame {
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Bitmap renderFrameBitmap(int width, int height);

    public abstract PointAnchor getFrameAnchor();

    protected ComicFrame() {
    }
}
