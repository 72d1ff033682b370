// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

public class ZLTextHyperlinkRegionSoul extends ZLTextRegion.Soul {
    public final ZLTextHyperlink Hyperlink;

    public ZLTextHyperlinkRegionSoul(int paragraphIndex, int startElementIndex, int endElementIndex, ZLTextHyperlink hyperlink) {
        super(paragraphIndex, startElementIndex, endElementIndex);
        Hyperlink = hyperlink;
    }
}
