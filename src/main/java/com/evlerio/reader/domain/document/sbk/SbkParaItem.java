package com.evlerio.reader.domain.document.sbk;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Paragraph entry that reports its size and byte count, and can draw a region onto an Android
 * canvas, returning a boolean.
 */
public interface SbkParaItem extends SbkManifestItem {
    public boolean canDraw();
    public int getWidth();
    public int getHeight();
    public boolean drawRegion(Canvas c, Rect rect);

    public long getBytes();
}
