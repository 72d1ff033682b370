/*
 * Static helpers that wrap anchor construction and turn layout parameters into a parser option.
 */
package com.evlerio.reader.domain.document.txt;

import android.graphics.Rect;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.txtlib.DktParserOption;

public final class TxtEngineHelper {
    public static final int MIN_PAGE_WIDTH = 20;
    public static final int MIN_PAGE_HEIGHT = 20;
    public static final int MIN_FONT_SIZE = 2;
    
    static public TxtCharAnchor getCharAnchor(long offset) {
        return new TxtCharAnchor(offset);
    }
    
    static public TxtTextAnchor getTextAnchor(TxtCharAnchor startAnchor, TxtCharAnchor endAnchor) {
        return new TxtTextAnchor(startAnchor, endAnchor);
    }
    
    static public long getByteOffset(TxtCharAnchor anchor) {
        return anchor.getByteOffset();
    }
    
    static public DktParserOption getDktParserOption(TxtLayoutParams layoutParams) {
        // Clamps the page to at least 20 by 20. For example, a width of 0 becomes 20, while a
        // width of 600 stays 600.
        int pageWidth = Math.max(layoutParams.mPageWidth, MIN_PAGE_WIDTH);
        int pageHeight = Math.max(layoutParams.mPageHeight, MIN_PAGE_HEIGHT);
        Rect pagePadding = layoutParams.getPagePadding();
        
        DktParserOption option = new DktParserOption();
        
        option.mPageBox = new DkBox();
        option.mPageBox.mX0 = 0;
        option.mPageBox.mY0 = 0;
        option.mPageBox.mX1 = pageWidth;
        option.mPageBox.mY1 = pageHeight;
        
        // The padding box is the page box inset by each padding side. For example, a width of 600
        // with left padding 30 and right padding 40 spans x from 30 to 560. Padding is applied as
        // given, without clamping.
        option.mPaddingBox = new DkBox();
        option.mPaddingBox.mX0 = pagePadding.left;
        option.mPaddingBox.mY0 = pagePadding.top;
        option.mPaddingBox.mX1 = pageWidth - pagePadding.right;
        option.mPaddingBox.mY1 = pageHeight - pagePadding.bottom;
        
        option.mMeasureType = 0;
        option.mBleed = layoutParams.mBleedEnabled;
        return option;
    }
}
