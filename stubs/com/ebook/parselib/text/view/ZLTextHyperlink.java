// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

/** A link: Type 1 goes inside the book (Id is a label), 2 is a footnote, 3 an external address. */
public class ZLTextHyperlink {
    public static final ZLTextHyperlink NO_LINK = new ZLTextHyperlink((byte) 0, null);

    public final byte Type;
    public final String Id;

    public ZLTextHyperlink(byte type, String id) {
        Type = type;
        Id = id;
    }
}
