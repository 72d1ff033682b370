// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.fbreader;

import com.ebook.parselib.core.options.ZLBooleanOption;
import com.ebook.parselib.core.options.ZLIntegerRangeOption;
import com.ebook.parselib.text.view.style.ZLTextStyleCollection;

/** The view's layout options: style, margins (pixels) and simplified-to-traditional display. */
public class ViewOptions {
    public final ZLBooleanOption TwoColumnView = new ZLBooleanOption(false);
    public final ZLIntegerRangeOption LeftMargin = new ZLIntegerRangeOption(40);
    public final ZLIntegerRangeOption RightMargin = new ZLIntegerRangeOption(40);
    public final ZLIntegerRangeOption TopMargin = new ZLIntegerRangeOption(40);
    public final ZLIntegerRangeOption BottomMargin = new ZLIntegerRangeOption(40);
    private final ZLTextStyleCollection myTextStyleCollection = new ZLTextStyleCollection();
    private volatile boolean myChsToCht;
    private volatile int myTextColor;

    public ZLTextStyleCollection getTextStyleCollection() {
        return myTextStyleCollection;
    }

    public void setChsToCht(boolean chsToCht) {
        myChsToCht = chsToCht;
    }

    public boolean isChsToCht() {
        return myChsToCht;
    }

    /** The colour of text (ARGB); 0 for the default dark grey. */
    public void setTextColor(int argb) {
        myTextColor = argb;
    }

    public int getTextColor() {
        return myTextColor;
    }
}
