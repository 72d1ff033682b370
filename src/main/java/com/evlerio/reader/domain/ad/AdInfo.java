/*
 * Holds a single public flag that callers set and read directly.
 */
package com.evlerio.reader.domain.ad;

public class AdInfo {
    // 是否已经展现 曝光量
    public boolean mHasViewed;
}
