package com.evlerio.kernel.txtlib;

/**
 * How to lay out a piece of text: font size, line gap (a multiple of the font size), paragraph
 * spacing (a multiple of the line height), tab stop and first-line indent (in ems), the fonts, and
 * the alignment (0 left, 1 right, 2 centre, 3 justified).
 */
public class DktLayoutOption {
    public double mFontSize = 16.0;
    public double mLineGap = 1.2;
    public double mParaSpacing = 0.2;
    public double mTabStop = 4.0;
    public double mIndent = 0.0;
    public String mZhFontPath = "";
    public String mEnFontPath = "";
    public int mAlignType = 0;
}
