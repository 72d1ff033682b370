/*
 * Records one rendered character's drawing position, box and flags, as collected into
 * DkmRenderDetailInfo.mCharInfos.
 */
package com.evlerio.kernel.mobilib;

import com.evlerio.kernel.DkBox;

public class DkmRenderCharInfo {
    public float mX;
    public float mY;
    public DkBox mBoundingBox;  // original left/top/right/bottom
    public char mChar;
    public int mCharset;
    public boolean mHyphen;
    public boolean mVisible;
    public int mIndex;
}
