package com.evlerio.kernel.txtlib;

/**
 * A laid-out piece of text: the characters shown, per character its box (top-left and bottom-right
 * as x, y pairs), its pen position (x, baseline) and its charset (0 Latin, 1 CJK), the number of
 * lines, and whether text was left over (mFollowAfter).
 */
public class DktRenderTextInfo {
    public String mChars = "";
    public float[] mCharTopLefts = new float[0];
    public float[] mCharBottomRights = new float[0];
    public float[] mCharXYs = new float[0];
    public int[] mCharCharsets = new int[0];
    public int mLineCount = 0;
    public boolean mFollowAfter = false;
}
