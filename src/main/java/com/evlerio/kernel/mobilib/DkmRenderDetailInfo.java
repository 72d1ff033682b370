/*
 * Bundles per-character and per-line render results; both arrays start empty rather than null.
 */
package com.evlerio.kernel.mobilib;

public class DkmRenderDetailInfo {
    public boolean mFollowAfter = false;
    public DkmRenderCharInfo[] mCharInfos = new DkmRenderCharInfo[0];
    public DkmRenderLineInfo[] mLineInfos = new DkmRenderLineInfo[0];
}
