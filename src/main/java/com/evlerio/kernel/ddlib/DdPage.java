/*
 * Adapts one page of a chapter held by a native EPUB wrapper to the DkePage interface. Each text
 * query rebuilds the native page index from the chapter and page number through
 * DdHelper.newPageIndex. It then asks EpubWrap for text, rectangles or selection indexes. Only the
 * atom index of a flow position is sent to the native side. Positions built here carry the start
 * position's chapter index and paragraph 0. Flow end positions are exclusive while native end
 * indexes are inclusive, so ends are shifted by one in each direction. Most element and frame
 * queries return empty arrays, null or fixed values.
 */
package com.evlerio.kernel.ddlib;

import android.text.TextUtils;

import com.dangdang.reader.dread.jni.BaseJniWarp.EPageIndex;
import com.dangdang.reader.dread.jni.BaseJniWarp.EPoint;
import com.dangdang.reader.dread.jni.BaseJniWarp.ERect;
import com.dangdang.reader.dread.jni.EpubWrap;
import com.dangdang.reader.format.Chapter;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.epublib.DkeExercise;
import com.evlerio.kernel.epublib.DkeFormula;
import com.evlerio.kernel.epublib.DkeGallery;
import com.evlerio.kernel.epublib.DkeHitTestInfo;
import com.evlerio.kernel.epublib.DkeInputInfo;
import com.evlerio.kernel.epublib.DkeInteractiveGifImage;
import com.evlerio.kernel.epublib.DkeInteractiveTable;
import com.evlerio.kernel.epublib.DkeLinkInfo;
import com.evlerio.kernel.epublib.DkeMultiCallout;
import com.evlerio.kernel.epublib.DkePage;
import com.evlerio.kernel.epublib.DkePreText;

import java.util.LinkedList;

public class DdPage extends DkePage {
    private final EpubWrap mDdEpub;
    private final Chapter mDdChapter;
    private final long mPageIndex;

    /**
     * The page's fixed atom range, copied into objects owned by this page so that later changes to
     * the caller's positions cannot move it.
     */
    private final DkFlowPosition mDkStartPos = new DkFlowPosition();
    private final DkFlowPosition mDkEndPos = new DkFlowPosition();

    public DdPage(EpubWrap ddEpub, Chapter ddChapter, long pageIndex, DkFlowPosition dkStartPos, DkFlowPosition dkEndPos) {
        super(0);

        this.mDdEpub = ddEpub;
        this.mDdChapter = ddChapter;
        this.mPageIndex = pageIndex;
        // Copied field by field rather than by keeping the caller's reference.
        this.mDkStartPos.mChapterIndex = dkStartPos.mChapterIndex;
        this.mDkStartPos.mParaIndex = dkStartPos.mParaIndex;
        this.mDkStartPos.mAtomIndex = dkStartPos.mAtomIndex;
        this.mDkEndPos.mChapterIndex = dkEndPos.mChapterIndex;
        this.mDkEndPos.mParaIndex = dkEndPos.mParaIndex;
        this.mDkEndPos.mAtomIndex = dkEndPos.mAtomIndex;
    }

    @Override
    public void buildPageElements() {

    }

    @Override
    public boolean checkPageElements() {
        return false;
    }

    @Override
    public long checkRenderStatus() {
        return 0;
    }

    @Override
    public long render(DkFlowRenderOption option) {
        // Draws the native page straight into the option's bitmap; the return value is 0 whatever
        // the native call does.
        mDdEpub.drawPage(DdHelper.newPageIndex(mDdChapter, mPageIndex), option.mBitmap);
        return 0;
    }

    /**
     * No frames are reported: the count is 0 and any global frame index is -1.
     */
    @Override
    public long getFrameCount() {
        return 0;
    }

    @Override
    public long getGlobalFrameIndex(long index) {
        return -1;
    }

    @Override
    public void getBeginPosition(DkFlowPosition dkFlowPosition) {
        dkFlowPosition.mChapterIndex = mDkStartPos.mChapterIndex;
        dkFlowPosition.mParaIndex = mDkStartPos.mParaIndex;
        dkFlowPosition.mAtomIndex = mDkStartPos.mAtomIndex;
    }

    @Override
    public void getEndPosition(DkFlowPosition dkFlowPosition) {
        dkFlowPosition.mChapterIndex = mDkEndPos.mChapterIndex;
        dkFlowPosition.mParaIndex = mDkEndPos.mParaIndex;
        dkFlowPosition.mAtomIndex = mDkEndPos.mAtomIndex;
    }

    @Override
    public long getPageHeight() {
        return -1;
    }

    @Override
    public String getTextContent() {
        return getTextContentOfRange(mDkStartPos, mDkEndPos);
    }

    @Override
    public String getTextContentOfRange(DkFlowPosition start, DkFlowPosition end) {
        // Only the atom indexes of start and end are used; their chapter and paragraph are
        // ignored. For example, atoms 5 to 9 exclusive become native indexes 5 to 8, which is four
        // atoms.
        EPageIndex pageIndex = DdHelper.newPageIndex(mDdChapter, mPageIndex);
        // The native end index is inclusive, the flow end position is exclusive.
        String rangeText = mDdEpub.getText(pageIndex, (int)start.mAtomIndex, (int)end.mAtomIndex - 1);
        return rangeText;
    }

    @Override
    public DkBox[] getTextRects(DkFlowPosition start, DkFlowPosition end) {
        EPageIndex pageIndex = DdHelper.newPageIndex(mDdChapter, mPageIndex);
        // Same inclusive conversion as in getTextContentOfRange, so the rectangles cover exactly
        // the text that method returns.
        ERect[] rects = mDdEpub.getSelectedRectsByIndex(pageIndex, (int)start.mAtomIndex, (int)end.mAtomIndex - 1);
        // A null or empty native result gives an empty array, never null.
        if (rects == null || rects.length < 1)
            return new DkBox[0];

        DkBox[] dkRectangelfs = new DkBox[rects.length];
        for (int i = 0; i < dkRectangelfs.length; i++)
            dkRectangelfs[i] = dkRect(rects[i]);

        return dkRectangelfs;
    }

    @Override
    public DkFlowPosition[] getSelectionRange(DkPos location, DkPos pivot) {
        EPageIndex pageIndex = DdHelper.newPageIndex(mDdChapter, mPageIndex);
        // The native side returns an inclusive start and end index for the span between the two
        // points.
        int []indexs = mDdEpub.getSelectedStartAndEndIndex(pageIndex, ddPoint(location), ddPoint(pivot));
        if (indexs == null || indexs.length < 2)
            return new DkFlowPosition[0];
        DkFlowPosition []range = new DkFlowPosition[2];
        range[0] = new DkFlowPosition(mDkStartPos.mChapterIndex, 0, indexs[0]);
        // Adding one turns the inclusive native end into an exclusive flow end: native indexes
        // {12, 20} become atoms 12 and 21.
        range[1] = new DkFlowPosition(mDkStartPos.mChapterIndex, 0, indexs[1] + 1);
        return range;
    }

    @Override
    public DkFlowPosition[] hitTestTextRange(DkPos dkPos) {
        return hitTestTextRangeByMode(dkPos, 2);
    }

    @Override
    public DkFlowPosition[] hitTestTextRangeByMode(DkPos dkPos, int mode) {
        EPageIndex pageIndex = DdHelper.newPageIndex(mDdChapter, mPageIndex);
        // Gets the rectangles of the word under the point; a word broken across lines may give
        // several.
        ERect []rects = mDdEpub.getWordRectsByPoint(pageIndex, ddPoint(dkPos));

        if (rects == null || rects.length < 1)
            return new DkFlowPosition[0];

        // The first and last rectangles bound the word from its start to its end.
        ERect fr = rects[0];
        ERect lr = rects[rects.length - 1];

        // Each probe point sits at the vertical middle of its rectangle, on the left edge of the
        // first one and the right edge of the last one. For example, top 100 and bottom 140 give y
        // = 120.
        EPoint p0 = new EPoint();
        p0.x = fr.left;
        p0.y = (fr.top + fr.bottom) / 2;

        EPoint p1 = new EPoint();
        p1.x = lr.right;
        p1.y = (lr.top + lr.bottom) / 2;

        // Feeding the two edge points back into the selection query turns the word's geometry into
        // atom indexes.
        int []indexs = mDdEpub.getSelectedStartAndEndIndex(pageIndex, p0, p1);
        if (indexs == null || indexs.length < 1)
            return new DkFlowPosition[0];

        DkFlowPosition []range = new DkFlowPosition[2];
        range[0] = new DkFlowPosition(mDkStartPos.mChapterIndex, 0, indexs[0]);
        // The last returned index is taken as the inclusive end and made exclusive by adding one.
        range[1] = new DkFlowPosition(mDkStartPos.mChapterIndex, 0, indexs[indexs.length - 1] + 1);
        return range;
    }

    @Override
    public DkeLinkInfo hitTestLink(DkPos dkPos) {
        return null;
    }

    @Override
    public DkeHitTestInfo hitTestObject(DkPos dkPos) {
        return null;
    }

    /**
     * Like the other element queries below, this gives an empty array rather than null.
     */
    @Override
    public DkeHitTestInfo[] getFootnotes() {
        return new DkeHitTestInfo[0];
    }

    @Override
    public DkeHitTestInfo[] getInteractiveImages() {
        return new DkeHitTestInfo[0];
    }

    @Override
    public DkeHitTestInfo[] getImages() {
        return new DkeHitTestInfo[0];
    }

    @Override
    public DkeHitTestInfo[] getMedias() {
        return new DkeHitTestInfo[0];
    }

    @Override
    public DkeGallery[] getGalleries() {
        return new DkeGallery[0];
    }

    @Override
    public DkePreText[] getPreTexts() {
        return new DkePreText[0];
    }

    @Override
    public DkeMultiCallout[] getMultiCallouts() {
        return new DkeMultiCallout[0];
    }

    @Override
    public DkeInteractiveGifImage[] getInteractiveGifImages() {
        return new DkeInteractiveGifImage[0];
    }

    @Override
    public DkeFormula[] getFormulas() {
        return new DkeFormula[0];
    }

    @Override
    public DkeInteractiveTable[] getInteractiveTables() {
        return new DkeInteractiveTable[0];
    }

    @Override
    public DkeInputInfo[] getInputs() {
        return new DkeInputInfo[0];
    }

    @Override
    public DkeExercise[] getExercise() {
        return new DkeExercise[0];
    }

    @Override
    public void setInvisible(int flags) {

    }

    @Override
    public CharSequence getChars() {
        // Returns the same string as getTextContent, so it covers the whole page range.
        return getTextContent();
    }

    @Override
    public DkFlowPosition[] getCharPositions() {
        // Asks the native side for one atom at a time and keeps only the atoms whose text is not
        // empty. For example, with the range 10 to 14 and atom 12 empty, the positions returned
        // are 10, 11 and 13.
        EPageIndex pageIndex = DdHelper.newPageIndex(mDdChapter, mPageIndex);
        LinkedList<Integer> indexs = new LinkedList<Integer>();
        // The end atom is exclusive, matching the flow end position.
        for(int i = (int)mDkStartPos.mAtomIndex; i < mDkEndPos.mAtomIndex; i++)
        {
            if(!TextUtils.isEmpty(mDdEpub.getText(pageIndex, i, i)))
            {
                indexs.add(i);
            }
        }
        DkFlowPosition []range = new DkFlowPosition[indexs.size()];
        for(int i = 0; i < range.length; ++i)
        {
            // Every position takes the page's chapter index and paragraph 0, like the selection
            // results.
            range[i] = new DkFlowPosition(mDkStartPos.mChapterIndex,0, indexs.get(i));
        }
        return  range;
    }

    @Override
    public DkBox getFrameBoundary(long index) {
        return new DkBox();
    }

    @Override
    public DkBox getFrameBoxOnPage(long index) {
        return new DkBox();
    }

    /**
     * Copies the coordinates into a new native point on each call.
     */
    private EPoint ddPoint(DkPos p) {
        EPoint point = new EPoint();
        point.x = p.mX;
        point.y = p.mY;
        return point;
    }

    /**
     * Maps the native rectangle's edges one to one onto a DkBox.
     */
    private DkBox dkRect(ERect r) {
        return new DkBox(r.left, r.top, r.right, r.bottom);
    }

}
