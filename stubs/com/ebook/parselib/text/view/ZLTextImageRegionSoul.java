// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

public class ZLTextImageRegionSoul extends ZLTextRegion.Soul {
    public final ZLTextImageElement ImageElement;

    public ZLTextImageRegionSoul(int paragraphIndex, ZLTextImageElement image) {
        super(paragraphIndex, 0, 0);
        ImageElement = image;
    }
}
