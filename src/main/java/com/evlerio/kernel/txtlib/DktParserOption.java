package com.evlerio.kernel.txtlib;

import com.evlerio.kernel.DkBox;

/**
 * How to cut a text file into pages: the page box, the text box inside it, and the bleed switch.
 */
public class DktParserOption {
    public DkBox mPageBox = new DkBox();
    public DkBox mPaddingBox = new DkBox();
    public int mMeasureType = 0;
    public boolean mBleed = false;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DktParserOption)) {
            return false;
        }
        DktParserOption o = (DktParserOption) obj;
        return mPageBox.equals(o.mPageBox) && mPaddingBox.equals(o.mPaddingBox) && mMeasureType == o.mMeasureType && mBleed == o.mBleed;
    }

    @Override
    public int hashCode() {
        return mPageBox.hashCode() * 31 + mPaddingBox.hashCode() + mMeasureType;
    }

    @Override
    public String toString() {
        return mPageBox + "/" + mPaddingBox + "/" + mMeasureType + "/" + mBleed;
    }
}
