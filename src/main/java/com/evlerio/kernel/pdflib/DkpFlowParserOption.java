package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;

/**
 * How to reflow the text of fixed pages: the page box, the parts of odd and even pages to take,
 * the text scale, line gap and paragraph spacing.
 */
public class DkpFlowParserOption {
    public DkBox mPageBox = new DkBox();
    public DkBox mOddSubPageBox = new DkBox();
    public DkBox mEvenSubPageBox = new DkBox();
    public float mScale = 1.0f;
    public float mLineGap = 1.2f;
    public float mParaSpacing = 0.2f;
    public boolean mFastMode = false;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DkpFlowParserOption)) {
            return false;
        }
        DkpFlowParserOption p = (DkpFlowParserOption) o;
        return mPageBox.equals(p.mPageBox) && mOddSubPageBox.equals(p.mOddSubPageBox) && mEvenSubPageBox.equals(p.mEvenSubPageBox)
                && mScale == p.mScale && mLineGap == p.mLineGap && mParaSpacing == p.mParaSpacing && mFastMode == p.mFastMode;
    }

    @Override
    public int hashCode() {
        return mPageBox.hashCode() * 31 + Float.floatToIntBits(mScale);
    }
}
