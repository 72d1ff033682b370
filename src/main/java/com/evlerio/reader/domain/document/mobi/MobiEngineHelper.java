/*
 * Turns layout parameters into the DkmParserOption for the MOBI engine, clamping the page to a
 * minimum size and deriving the text box from the padding.
 */
package com.evlerio.reader.domain.document.mobi;

import android.graphics.Rect;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.mobilib.DkmParserOption;

/**
 * Mobi 引擎工具集。
 */
public final class MobiEngineHelper
{
    public static final int MIN_PAGE_WIDTH = 20;
    public static final int MIN_PAGE_HEIGHT = 20;
    public static final int MIN_FONT_SIZE = 2;

    public static DkmParserOption getDktParserOption(MobiLayoutParams layoutParams)
    {
        // Pages below the minimum are raised to it, e.g. a width of 10 becomes 20.
        int pageWidth = Math.max(layoutParams.mPageWidth, MIN_PAGE_WIDTH);
        int pageHeight = Math.max(layoutParams.mPageHeight, MIN_PAGE_HEIGHT);
        Rect rect = layoutParams.getPagePadding();

        DkmParserOption option = new DkmParserOption();

        option.mPageBox = new DkBox();
        option.mPageBox.mX0 = 0.f;
        option.mPageBox.mY0 = 0.f;
        option.mPageBox.mX1 = pageWidth;
        option.mPageBox.mY1 = pageHeight;

        // The padding box is the page box shrunk by each padding side: a 600 by 800 page with
        // padding 30 left and right and 40 top and bottom gives (30, 40) to (570, 760).
        option.mPaddingBox = new DkBox();
        option.mPaddingBox.mX0 = rect.left;
        option.mPaddingBox.mY0 = rect.top;
        option.mPaddingBox.mX1 = pageWidth - rect.right;
        option.mPaddingBox.mY1 = pageHeight - rect.bottom;

        option.mMeasureType = 0;
        option.mBleed = layoutParams.mBleedEnabled;
        return option;
    }

}
