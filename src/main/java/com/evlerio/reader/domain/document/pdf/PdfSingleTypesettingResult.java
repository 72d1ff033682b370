/*
 * Result of typesetting one page: start and end fixed, node and atom indices, each -1 until set,
 * plus before-first and after-last flags, false by default.
 */
package com.evlerio.reader.domain.document.pdf;

public class PdfSingleTypesettingResult extends PdfTypesettingResult {
    public long mStartFixedIndex = -1;
    public long mStartNodeIndex = -1;
    public long mStartAtomIndex = -1;
    public long mEndFixedIndex = -1;
    public long mEndNodeIndex = -1;
    public long mEndAtomIndex = -1;
    public boolean mIsBeforeFirstPage = false;
    public boolean mIsAfterLastPage = false;
}
