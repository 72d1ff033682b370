package com.evlerio.reader.domain.document.sbk;

/**
 * Holds the outcome of laying out one page: where it starts and ends, whether it falls before the
 * first or after the last page, and its width and height.
 */
public class SbkSingleTypesettingResult extends SbkTypesettingResult {
    /**
     * Each position is split into chapter, paragraph and atom indexes, and all six default to -1.
     */
    public long mStartChapterIndex = -1;
    public long mStartParaIndex = -1;
    public long mStartAtomIndex = -1;
    public long mEndChapterIndex = -1;
    public long mEndParaIndex = -1;
    public long mEndAtomIndex = -1;

    public boolean mIsBeforeFirstPage = false;
    public boolean mIsAfterLastPage = false;

    public int mPageWidth = 0;
    public int mPageHeight = 0;

    public SbkSingleTypesettingResult() {
        super();
    }
}
