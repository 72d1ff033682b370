// Stand-in for the DangDang reader SDK: where an anchor of a chapter starts.
package com.dangdang.reader.dread.jni;

public class ALabelInfo {
    private final String mAnchor;
    private final int mStartIndex;

    public ALabelInfo(String anchor, int startIndex) {
        mAnchor = anchor;
        mStartIndex = startIndex;
    }

    public String getAnchor() {
        return mAnchor;
    }

    public int getStartIndex() {
        return mStartIndex;
    }
}
