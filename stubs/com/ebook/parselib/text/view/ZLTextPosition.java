// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

/** A place in the text: paragraph, element (a character, or an image) and character in the element. */
public abstract class ZLTextPosition implements Comparable<ZLTextPosition> {
    public abstract int getParagraphIndex();

    public abstract int getElementIndex();

    public abstract int getCharIndex();

    public boolean samePositionAs(ZLTextPosition position) {
        return getParagraphIndex() == position.getParagraphIndex()
                && getElementIndex() == position.getElementIndex()
                && getCharIndex() == position.getCharIndex();
    }

    @Override
    public int compareTo(ZLTextPosition position) {
        int p0 = getParagraphIndex();
        int p1 = position.getParagraphIndex();
        if (p0 != p1) {
            return p0 < p1 ? -1 : 1;
        }
        int e0 = getElementIndex();
        int e1 = position.getElementIndex();
        if (e0 != e1) {
            return e0 < e1 ? -1 : 1;
        }
        int c0 = getCharIndex();
        int c1 = position.getCharIndex();
        return c0 == c1 ? 0 : c0 < c1 ? -1 : 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZLTextPosition && samePositionAs((ZLTextPosition) o);
    }

    @Override
    public int hashCode() {
        return (getParagraphIndex() << 16) + (getElementIndex() << 8) + getCharIndex();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getParagraphIndex() + " " + getElementIndex() + " " + getCharIndex();
    }
}
