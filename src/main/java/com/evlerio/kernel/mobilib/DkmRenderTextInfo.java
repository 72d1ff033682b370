/*
 * Holds render output in flat arrays; the constructor leaves the string and every array null and
 * the line count zero, so readers must null-check them.
 */
package com.evlerio.kernel.mobilib;

public class DkmRenderTextInfo {
    public boolean mFollowAfter;
    public int mLineCount;
    public String mChars;               //相对全文索引
    public float[] mCharXYs;            //相对段落坐标
    public float[] mCharTopLefts;
    public float[] mCharBottomRights;
    public int[] mCharCharsets;

    public DkmRenderTextInfo(){
        mFollowAfter = false;
        mLineCount = 0;
        mChars = null;
        mCharXYs = null;
        mCharTopLefts = null;
        mCharBottomRights = null;
        mCharCharsets = null;
    }
}
