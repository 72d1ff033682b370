package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkFlowPosition;

/**
 * Where a quoted text was found again: its range and its byte offsets in the chapter. Empty when not found.
 */
public class DkeFuzzyMatchResult {
    public DkFlowPosition mStartPos = new DkFlowPosition();
    public DkFlowPosition mEndPos = new DkFlowPosition();
    public long mStartOffset = -1;
    public long mEndOffset = -1;

    public boolean isEmpty() {
        return mStartOffset < 0 || mEndOffset <= mStartOffset;
    }
}
