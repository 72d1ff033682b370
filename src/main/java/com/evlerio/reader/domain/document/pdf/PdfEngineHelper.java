/*
 * Converts between the reader's zero-based PDF anchors and the engine's one-based page and flow
 * positions, and builds engine flow-parser options from PDF layout parameters. Page numbers are
 * clamped into 1 to page count, and with zero pages the result is still 1. Chapter indices shift
 * by one in opposite directions in getCharAnchor and getDkFlowPosition, so the two undo each
 * other.
 */
package com.evlerio.reader.domain.document.pdf;

import android.graphics.Rect;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.pdflib.DkpBook;
import com.evlerio.kernel.pdflib.DkpFlowParserOption;

public class PdfEngineHelper {
    public static final int MIN_FONT_SIZE = 2;
    public static final int MIN_PAGE_WIDTH = 20;
    public static final int MIN_PAGE_HEIGHT = 20;

    /**
     * A strong anchor takes the fixed index of its start char anchor; any other anchor is cast to
     * PdfSinglePageAnchor and uses reference index plus offset. Example with 10 pages: reference
     * 4, offset 2 gives min(7, 10) = 7, while offset -9 gives max(1, -4) = 1.
     */
    public static long getDkpPageNum(DkpBook book, PdfPageAnchor anchor) {
        if (anchor.getIsStrong()) {
            return Math.max(1, Math.min(anchor.getStartAnchor().getFixedIndex() + 1, book.getPageCount()));
        }
        final PdfSinglePageAnchor singlePageAnchor = (PdfSinglePageAnchor)anchor;
        return Math.max(1, Math.min(singlePageAnchor.mRefFixedIndex + singlePageAnchor.mPageOffset + 1, book.getPageCount()));
    }

    public static long getDkpPageNum(DkpBook book, PdfCharAnchor anchor) {
        return Math.max(1, Math.min(anchor.getFixedIndex() + 1, book.getPageCount()));
    }

    public static PdfCharAnchor getCharAnchor(DkFlowPosition dkPosition) {
        // Engine chapter numbers are one-based, so chapter 1 becomes fixed index 0; paragraph and
        // atom indices pass through unchanged.
        return new PdfCharAnchor(dkPosition.mChapterIndex - 1, dkPosition.mParaIndex, dkPosition.mAtomIndex);
    }

    public static PdfTextAnchor getTextAnchor(DkFlowPosition dkStartPos, DkFlowPosition dkEndPos) {
        return new PdfTextAnchor(getCharAnchor(dkStartPos), getCharAnchor(dkEndPos));
    }

    public static DkFlowPosition getDkFlowPosition(PdfCharAnchor anchor) {
        return new DkFlowPosition(anchor.getFixedIndex() + 1, anchor.getNodeIndex(), anchor.getAtomIndex());
    }

    /**
     * Width and height below 20 are raised to the minimum before padding is subtracted, so a
     * 10-wide page with 4 padding per side gets a box from 4 to 16. Sub-page boxes are in
     * normalized units, with right and bottom measured in from 1.0.
     */
    public static DkpFlowParserOption getDkpFlowParserOption(PdfLayoutParams params) {
        final int clampedPageWidth = Math.max(params.mPageWidth, MIN_PAGE_WIDTH);
        final int clampedPageHeight = Math.max(params.mPageHeight, MIN_PAGE_HEIGHT);
        final Rect padding = params.getPagePadding();
        final DkpFlowParserOption flowParserOption = new DkpFlowParserOption();
        flowParserOption.mPageBox.mX0 = padding.left;
        flowParserOption.mPageBox.mY0 = padding.top;
        flowParserOption.mPageBox.mX1 = clampedPageWidth - padding.right;
        flowParserOption.mPageBox.mY1 = clampedPageHeight - padding.bottom;
        // The first margin rect fills the odd sub-page box and the second the even one; absent
        // entries leave the option's defaults, and extra entries are ignored.
        if (params.mContentMargins.length > 0) {
            flowParserOption.mOddSubPageBox.mX0 = params.mContentMargins[0].left;
            flowParserOption.mOddSubPageBox.mY0 = params.mContentMargins[0].top;
            flowParserOption.mOddSubPageBox.mX1 = 1.0f - params.mContentMargins[0].right;
            flowParserOption.mOddSubPageBox.mY1 = 1.0f - params.mContentMargins[0].bottom;
        }
        if (params.mContentMargins.length > 1) {
            flowParserOption.mEvenSubPageBox.mX0 = params.mContentMargins[1].left;
            flowParserOption.mEvenSubPageBox.mY0 = params.mContentMargins[1].top;
            flowParserOption.mEvenSubPageBox.mX1 = 1.0f - params.mContentMargins[1].right;
            flowParserOption.mEvenSubPageBox.mY1 = 1.0f - params.mContentMargins[1].bottom;
        }
        flowParserOption.mScale = params.mFontScale;
        flowParserOption.mLineGap = (float)params.mLineGap;
        flowParserOption.mParaSpacing = (float)params.mParaSpacing;
        flowParserOption.mFastMode = false;
        return flowParserOption;
    }
}
