// Stand-in for the native layout kernel: DkeFlexPage, a small block of rich text laid out on its own.
package com.evlerio.kernel.epublib;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkTextLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A text block (a footnote, a caption) that is measured for a width and drawn at a place.
 */
public class DkeFlexPage {
    private final List<String> mParas;
    private float mPageWidth = 400;
    private float mLineGap = 1.4f;
    private float mParaSpacing = 0.2f;
    private float mTabStop = 4f;
    private float mFirstLineIndent = 0f;
    private float mFontSize = 20f;
    private float mLayoutWidth = 0;
    private float mLayoutHeight = 0;
    private DkPos mTopLeft = new DkPos();
    private DkTextLayout.Page mPage = null;

    public DkeFlexPage(String text) {
        mParas = new ArrayList<String>(Arrays.asList((text == null ? "" : text).split("\n")));
    }

    public void setPageWidth(int width) {
        mPageWidth = width;
    }

    public void setLineGap(float lineGap) {
        mLineGap = lineGap;
    }

    public void setParaSpacing(float paraSpacing) {
        mParaSpacing = paraSpacing;
    }

    public void setTabStop(float tabStop) {
        mTabStop = tabStop;
    }

    public void setFirstLineIndent(float indent) {
        mFirstLineIndent = indent;
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    private DkTextLayout.Options options() {
        DkTextLayout.Options o = new DkTextLayout.Options();
        o.mPageWidth = mPageWidth;
        o.mPageHeight = 100000;
        o.mContentBox = new DkBox(0, 0, mPageWidth, 100000);
        o.mFontSize = mFontSize;
        o.mLineGap = mLineGap;
        o.mParaSpacing = mParaSpacing;
        o.mIndent = mFirstLineIndent;
        return o;
    }

    public void measureSize() {
        calcPageLayout();
        float width = 0;
        for (DkBox box : mPage.mCharBoxes) {
            width = Math.max(width, box.mX1);
        }
        float height = 0;
        for (float[] line : mPage.mLines) {
            height = Math.max(height, line[4]);
        }
        mLayoutWidth = width;
        mLayoutHeight = height;
    }

    public void calcPageLayout() {
        mPage = DkTextLayout.layoutPage(mParas, 0, 0, options());
    }

    public float getLayoutWidth() {
        return mLayoutWidth;
    }

    public float getLayoutHeight() {
        return mLayoutHeight;
    }

    public void setPageTopLeft(DkPos topLeft) {
        mTopLeft = topLeft;
    }

    /**
     * Draws the part of the block inside the box (block coordinates) into the option's bitmap.
     */
    public long renderArea(DkFlowRenderOption option, DkBox box) {
        if (option == null || option.mBitmap == null) {
            return 1;
        }
        if (mPage == null) {
            calcPageLayout();
        }
        Bitmap layer = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(mLayoutWidth)), Math.max(1, (int) Math.ceil(mLayoutHeight)), Bitmap.Config.ARGB_8888);
        int color = option.mTextColor != null ? option.mTextColor.toArgb() : 0xff000000;
        mPage.render(layer, color, DkeBook.isChsToCht());
        Canvas canvas = new Canvas(option.mBitmap);
        canvas.drawBitmap(layer, mTopLeft.mX - (box == null ? 0 : box.mX0), mTopLeft.mY - (box == null ? 0 : box.mY0), null);
        layer.recycle();
        return 0;
    }
}
