// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

/** Where an element was laid out on a page. */
public class ZLTextElementArea extends ZLTextFixedPosition {
    public final int XStart;
    public final int XEnd;
    public final int YStart;
    public final int YEnd;
    public final int YRealStart;
    public final int Baseline;
    public final float FontSize;
    public final boolean Bold;
    private final ZLTextElement myElement;

    public ZLTextElementArea(int paragraphIndex, int elementIndex, int charIndex, ZLTextElement element,
                             int xStart, int xEnd, int yStart, int yEnd, int baseline, float fontSize, boolean bold) {
        super(paragraphIndex, elementIndex, charIndex);
        myElement = element;
        XStart = xStart;
        XEnd = xEnd;
        YStart = yStart;
        YEnd = yEnd;
        YRealStart = yStart;
        Baseline = baseline;
        FontSize = fontSize;
        Bold = bold;
    }

    public ZLTextElement getElement() {
        return myElement;
    }

    public boolean contains(int x, int y) {
        return x >= XStart && x <= XEnd && y >= YStart && y <= YEnd;
    }

    /** The distance from a point to the area; 0 inside it. */
    public int distanceTo(int x, int y) {
        int dx = x < XStart ? XStart - x : x > XEnd ? x - XEnd : 0;
        int dy = y < YStart ? YStart - y : y > YEnd ? y - YEnd : 0;
        return Math.max(dx, dy);
    }
}
