// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

/** A page: where it starts and ends, and the areas of the elements laid out on it. */
public class ZLTextPage {
    public final ZLTextWordCursor StartCursor = new ZLTextWordCursor();
    public final ZLTextWordCursor EndCursor = new ZLTextWordCursor();
    public final ZLTextElementAreaVector TextElementMap = new ZLTextElementAreaVector();
    boolean myPrepared;
    int myWidth;
    int myHeight;

    public ZLTextWordCursor getStartCursor() {
        return StartCursor;
    }

    public ZLTextWordCursor getEndCursor() {
        return EndCursor;
    }

    public void moveStartCursor(int paragraphIndex, int elementIndex, int charIndex) {
        StartCursor.moveTo(paragraphIndex, elementIndex, charIndex);
        myPrepared = false;
    }

    public void moveEndCursor(int paragraphIndex, int elementIndex, int charIndex) {
        EndCursor.moveTo(paragraphIndex, elementIndex, charIndex);
    }

    public boolean isPrepared() {
        return myPrepared;
    }

    public void reset() {
        myPrepared = false;
        TextElementMap.clear();
    }
}
