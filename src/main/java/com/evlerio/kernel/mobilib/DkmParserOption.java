/*
 * Groups page geometry and measurement settings; equality compares both boxes, the measure type
 * and the DPI but ignores mBleed, which the constructor sets to false.
 */
package com.evlerio.kernel.mobilib;

import com.evlerio.kernel.DkBox;

public class DkmParserOption {
    public DkBox mPageBox;
    public DkBox mPaddingBox;
    public int mMeasureType;
    public int mDpi;
    public boolean mBleed;

    public DkmParserOption() {
        mBleed = false;
    }
    
    @Override
    public boolean equals(Object obj) {
        final DkmParserOption b = (DkmParserOption)obj;

        return (mPageBox.equals(b.mPageBox) &&
                mPaddingBox.equals(b.mPaddingBox) &&
                mMeasureType == b.mMeasureType &&
                mDpi == b.mDpi);
    }
}
