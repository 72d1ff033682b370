// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib;

import android.graphics.Canvas;

import com.ebook.parselib.core.util.SystemInfo;

/** Where a page is laid out and painted: a canvas (may be null when only laying out) and its size. */
public class ZLAndroidPaintContext {
    public static final class Geometry {
        public final int ScreenWidth;
        public final int ScreenHeight;
        public final int AreaWidth;
        public final int AreaHeight;
        public final int LeftMargin;
        public final int TopMargin;

        public Geometry(int screenWidth, int screenHeight, int width, int height, int leftMargin, int topMargin) {
            ScreenWidth = screenWidth;
            ScreenHeight = screenHeight;
            AreaWidth = width;
            AreaHeight = height;
            LeftMargin = leftMargin;
            TopMargin = topMargin;
        }
    }

    private final SystemInfo mySystemInfo;
    private final Canvas myCanvas;
    private final Geometry myGeometry;
    private final int myScrollbarWidth;

    public ZLAndroidPaintContext(SystemInfo systemInfo, Canvas canvas, Geometry geometry, int scrollbarWidth) {
        mySystemInfo = systemInfo;
        myCanvas = canvas;
        myGeometry = geometry;
        myScrollbarWidth = scrollbarWidth;
    }

    public Canvas getCanvas() {
        return myCanvas;
    }

    public Geometry getGeometry() {
        return myGeometry;
    }

    public int getWidth() {
        return myGeometry.AreaWidth - myScrollbarWidth;
    }

    public int getHeight() {
        return myGeometry.AreaHeight;
    }
}
