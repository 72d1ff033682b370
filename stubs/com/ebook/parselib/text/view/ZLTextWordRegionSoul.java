// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

public class ZLTextWordRegionSoul extends ZLTextRegion.Soul {
    public final ZLTextWord Word;

    public ZLTextWordRegionSoul(int paragraphIndex, int elementIndex, ZLTextWord word) {
        super(paragraphIndex, elementIndex, elementIndex);
        Word = word;
    }
}
