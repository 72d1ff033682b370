// Stand-in for the native layout kernel: DkeGallery, a set of pictures shown one at a time.
package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;

/**
 * A gallery: cells of images with up to two title lines, one cell active at a time.
 */
public class DkeGallery {
    private final DkeHitTestInfo[] mCells;
    private final String[][] mTitles;
    private final DkBox mBoundary;
    private final DkFlowPosition mBegin;
    private final DkFlowPosition mEnd;
    private int mActiveCell = 0;

    public DkeGallery(DkeHitTestInfo[] cells, String[][] titles, DkBox boundary, DkFlowPosition begin, DkFlowPosition end) {
        mCells = cells;
        mTitles = titles;
        mBoundary = boundary;
        mBegin = begin;
        mEnd = end;
    }

    public int getCellCount() {
        return mCells.length;
    }

    public int getCurActiveCell() {
        return mActiveCell;
    }

    public void setCurActiveCell(int cell) {
        mActiveCell = Math.max(0, Math.min(cell, mCells.length - 1));
    }

    public int getTitleCount() {
        return mTitles.length == 0 ? 0 : mTitles[0].length;
    }

    public DkBox getBoundary() {
        return mBoundary;
    }

    public DkBox getImageBoundaryInGallery() {
        return mCells.length == 0 ? new DkBox() : mCells[mActiveCell].mBoundingBox;
    }

    public DkBox getFirstTitleBoundaryInGallery() {
        return new DkBox(mBoundary.mX0, mBoundary.mY1 - 60, mBoundary.mX1, mBoundary.mY1 - 30);
    }

    public DkBox getSecondTitleBoundaryInGallery() {
        return new DkBox(mBoundary.mX0, mBoundary.mY1 - 30, mBoundary.mX1, mBoundary.mY1);
    }

    public DkeHitTestInfo[] getInteractiveImages() {
        return mCells;
    }

    public DkeHitTestInfo[] getFootnotes() {
        return new DkeHitTestInfo[0];
    }

    public DkeLinkInfo hitTestLink(DkPos pos) {
        return null;
    }

    public DkFlowPosition[] hitTestTextRange(DkPos pos) {
        return new DkFlowPosition[0];
    }

    public DkBox[] getTextRects(DkFlowPosition start, DkFlowPosition end) {
        return new DkBox[0];
    }

    public DkFlowPosition[] getSelectionRange(DkPos a, DkPos b) {
        return new DkFlowPosition[0];
    }

    private long renderTitle(int cell, int line, DkFlowRenderOption option) {
        if (cell < 0 || cell >= mTitles.length || line >= mTitles[cell].length) {
            return 1;
        }
        DkeFlexPage page = new DkeFlexPage(mTitles[cell][line]);
        page.setPageWidth(Math.max(1, option.mWidth));
        page.measureSize();
        return page.renderArea(option, new DkBox(0, 0, option.mWidth, option.mHeight));
    }

    public long renderCellFirstTitle(int cell, DkFlowRenderOption option) {
        return renderTitle(cell, 0, option);
    }

    public long renderCellSecondTitle(int cell, DkFlowRenderOption option) {
        return renderTitle(cell, 1, option);
    }

    public DkFlowPosition getBeginPosition() {
        return mBegin;
    }

    public DkFlowPosition getEndPosition() {
        return mEnd;
    }

    public void recycle() {
    }
}
