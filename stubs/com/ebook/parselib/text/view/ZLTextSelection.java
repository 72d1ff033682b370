// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

import com.ebook.parselib.core.view.SelectionCursor;

/** A selection on a page: started on a word, its ends can then be moved. */
public class ZLTextSelection {
    private final ZLTextView myView;
    private ZLTextPage myPage;
    private ZLTextFixedPosition myStart;
    private ZLTextFixedPosition myEnd;

    public ZLTextSelection(ZLTextView view) {
        myView = view;
    }

    public boolean isEmpty() {
        return myStart == null;
    }

    public void clear() {
        myStart = null;
        myEnd = null;
    }

    /** Selects the word nearest to the point on the page; false when the page has no text there. */
    public boolean start(int x, int y, ZLTextPage page) {
        myPage = page;
        clear();
        if (page == null) {
            return false;
        }
        ZLTextElementArea area = page.TextElementMap.nearest(x, y, Integer.MAX_VALUE);
        if (area == null) {
            return false;
        }
        int[] range = myView.wordRange(area.ParagraphIndex, area.ElementIndex);
        myStart = new ZLTextFixedPosition(area.ParagraphIndex, range[0], 0);
        myEnd = new ZLTextFixedPosition(area.ParagraphIndex, Math.max(range[0], range[1] - 1), 0);
        return true;
    }

    /** Moves one end of the selection to the element at a point, keeping start before end. */
    public void setCursorInMovement(SelectionCursor.Which which, int x, int y) {
        if (myPage == null || myStart == null) {
            return;
        }
        ZLTextElementArea area = myPage.TextElementMap.nearest(x, y, Integer.MAX_VALUE);
        if (area == null) {
            return;
        }
        ZLTextFixedPosition pos = new ZLTextFixedPosition(area.ParagraphIndex, area.ElementIndex, 0);
        if (which == SelectionCursor.Which.Left) {
            myStart = pos.compareTo(myEnd) <= 0 ? pos : myEnd;
        } else {
            myEnd = pos.compareTo(myStart) >= 0 ? pos : myStart;
        }
    }

    public ZLTextPosition getStartPosition() {
        return myStart;
    }

    public ZLTextPosition getEndPosition() {
        return myEnd;
    }
}
