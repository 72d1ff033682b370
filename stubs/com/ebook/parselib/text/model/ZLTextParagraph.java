// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One paragraph of the text model: text (each character is one element), an image (one element)
 * or a page break (no elements).
 */
public class ZLTextParagraph {
    public static final int KIND_TEXT = 0;
    public static final int KIND_IMAGE = 1;
    public static final int KIND_PAGE_BREAK = 2;

    public static final class Link {
        public final int Start;
        public final int End;
        public final byte Type;
        public final String Id;

        public Link(int start, int end, byte type, String id) {
            Start = start;
            End = end;
            Type = type;
            Id = id;
        }
    }

    public final int Kind;
    public final String Text;
    public final int HeadingLevel;
    public final byte[] ImageData;
    public final List<Link> Links = new ArrayList<Link>();

    public ZLTextParagraph(int kind, String text, int headingLevel, byte[] imageData) {
        Kind = kind;
        Text = text == null ? "" : text;
        HeadingLevel = headingLevel;
        ImageData = imageData;
    }

    public int getElementCount() {
        return Kind == KIND_TEXT ? Text.length() : Kind == KIND_IMAGE ? 1 : 0;
    }

    public Link linkAt(int element) {
        for (Link link : Links) {
            if (element >= link.Start && element < link.End) {
                return link;
            }
        }
        return null;
    }
}
