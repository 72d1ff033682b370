// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

/** A text element: here each character of a paragraph is its own word element. */
public class ZLTextWord extends ZLTextElement {
    public final char[] Data;
    public final int Offset;
    public final int Length;
    private final int myParagraphOffset;

    public ZLTextWord(String text, int paragraphOffset) {
        Data = text.toCharArray();
        Offset = 0;
        Length = Data.length;
        myParagraphOffset = paragraphOffset;
    }

    public int getParagraphOffset() {
        return myParagraphOffset;
    }

    @Override
    public String toString() {
        return new String(Data, Offset, Length);
    }
}
