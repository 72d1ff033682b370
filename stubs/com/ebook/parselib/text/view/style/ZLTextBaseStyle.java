// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view.style;

import com.ebook.parselib.core.options.ZLIntegerRangeOption;
import com.ebook.parselib.core.options.ZLStringOption;

/**
 * The base text style. FontSizeOption is in pixels; LineSpaceOption is the line height in tenths
 * of the font size; ParaSpaceOption is the space after a paragraph in tenths of the font size;
 * FirstLineIndent is in characters; AlignmentOption 4 means justified.
 */
public class ZLTextBaseStyle {
    public final ZLIntegerRangeOption AlignmentOption = new ZLIntegerRangeOption(4);
    public final ZLIntegerRangeOption LineSpaceOption = new ZLIntegerRangeOption(14);
    public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption(40);
    public final ZLIntegerRangeOption FirstLineIndent = new ZLIntegerRangeOption(2);
    public final ZLIntegerRangeOption ParaSpaceOption = new ZLIntegerRangeOption(5);
    public final ZLStringOption FontFamilyOption = new ZLStringOption("");

    public int getFontSize() {
        int size = FontSizeOption.getValue();
        return size > 0 ? size : 40;
    }

    /** Line height as a multiple of the font size (1.3 when the option is unset or below 1). */
    public float getLineSpace() {
        int v = LineSpaceOption.getValue();
        return v >= 10 ? v / 10f : 1.3f;
    }

    public float getParaSpace() {
        int v = ParaSpaceOption.getValue();
        return v >= 0 ? v / 10f : 0.5f;
    }

    public int getFirstLineIndent() {
        int v = FirstLineIndent.getValue();
        return v >= 0 ? v : 2;
    }
}
