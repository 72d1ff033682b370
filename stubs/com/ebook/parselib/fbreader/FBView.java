// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.fbreader;

import com.ebook.parselib.text.view.ZLTextView;
import com.ebook.parselib.text.view.style.ZLTextStyleCollection;

/** The reader's text view, taking its options from the application. */
public class FBView extends ZLTextView {
    protected final FBReaderApp myReader;

    public FBView(FBReaderApp reader) {
        super(reader);
        myReader = reader;
    }

    @Override
    public ZLTextStyleCollection getTextStyleCollection() {
        return myReader.ViewOptions.getTextStyleCollection();
    }

    @Override
    protected int[] getMargins() {
        ViewOptions o = myReader.ViewOptions;
        return new int[]{o.LeftMargin.getValue(), o.TopMargin.getValue(), o.RightMargin.getValue(), o.BottomMargin.getValue()};
    }

    @Override
    protected int getTextColor() {
        int color = myReader.ViewOptions.getTextColor();
        return color == 0 ? TEXT_COLOR : color;
    }

    @Override
    protected boolean isChsToCht() {
        return myReader.ViewOptions.isChsToCht();
    }
}
