package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;

/**
 * How to cut a chapter into pages: the chapter, the page box and the text box, the number of
 * stuffing pages, the page table mode and bleed.
 */
public class DkeParserOption {
    public long mChapterIndex = 0;
    public DkBox mPageBox = new DkBox();
    public DkBox mPaddingBox = new DkBox();
    public int mStuffings = 0;
    public int mPageTableMode = 0;
    public boolean mBleed = false;

    @Override
    public String toString() {
        return mPageBox + "/" + mPaddingBox + "/" + mStuffings + "/" + mPageTableMode + "/" + mBleed;
    }
}
