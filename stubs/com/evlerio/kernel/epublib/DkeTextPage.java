// Stand-in for the native layout kernel: a laid-out page of an EPUB chapter, served in Java.
package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkTextLayout;

import java.util.List;

/**
 * A page of text (and images) of a chapter, from a start to an end position.
 */
public class DkeTextPage extends DkePage {
    protected final DkeBook mBook;
    protected final long mChapterIndex;
    protected final DkTextLayout.Page mPage;
    protected final DkFlowPosition mBegin;
    protected final DkFlowPosition mEnd;
    protected final float mPageHeight;
    protected final List<DkeBook.PageImage> mImages;
    private int mInvisible = 0;

    DkeTextPage(DkeBook book, long chapterIndex, DkTextLayout.Page page, DkFlowPosition begin, DkFlowPosition end,
                float pageHeight, List<DkeBook.PageImage> images) {
        super(0);
        mBook = book;
        mChapterIndex = chapterIndex;
        mPage = page == null ? new DkTextLayout.Page() : page;
        mBegin = begin;
        mEnd = end;
        mPageHeight = pageHeight;
        mImages = images;
    }

    private DkFlowPosition posOf(int index) {
        if (index >= mPage.charCount()) {
            return new DkFlowPosition(mEnd.mChapterIndex, mEnd.mParaIndex, mEnd.mAtomIndex);
        }
        int[] idx = mPage.mCharIndex.get(index);
        return new DkFlowPosition(mChapterIndex, idx[0], idx[1]);
    }

    private int indexOf(DkFlowPosition pos) {
        for (int i = 0; i < mPage.charCount(); ++i) {
            if (posOf(i).compareTo(pos) >= 0) {
                return i;
            }
        }
        return mPage.charCount();
    }

    @Override
    public void buildPageElements() {
    }

    @Override
    public boolean checkPageElements() {
        return true;
    }

    @Override
    public long checkRenderStatus() {
        return 0;
    }

    @Override
    public long render(DkFlowRenderOption option) {
        if (option == null || option.mBitmap == null) {
            return 1;
        }
        int color = option.mTextColor != null ? option.mTextColor.toArgb() : 0xff000000;
        if (option.mOptimizeForNight && option.mNightColor != null) {
            color = option.mNightColor.toArgb();
        }
        if ((mInvisible & 1) == 0) {
            mPage.render(option.mBitmap, color, DkeBook.isChsToCht());
        }
        if (mImages != null) {
            for (DkeBook.PageImage image : mImages) {
                mBook.drawImage(image, option.mBitmap);
            }
        }
        return 0;
    }

    @Override
    public long getFrameCount() {
        return 0;
    }

    @Override
    public long getGlobalFrameIndex(long index) {
        return -1;
    }

    @Override
    public void getBeginPosition(DkFlowPosition position) {
        position.mChapterIndex = mBegin.mChapterIndex;
        position.mParaIndex = mBegin.mParaIndex;
        position.mAtomIndex = mBegin.mAtomIndex;
    }

    @Override
    public void getEndPosition(DkFlowPosition position) {
        position.mChapterIndex = mEnd.mChapterIndex;
        position.mParaIndex = mEnd.mParaIndex;
        position.mAtomIndex = mEnd.mAtomIndex;
    }

    @Override
    public long getPageHeight() {
        return (long) mPageHeight;
    }

    @Override
    public String getTextContent() {
        return mPage.getText();
    }

    @Override
    public String getTextContentOfRange(DkFlowPosition start, DkFlowPosition end) {
        return mPage.getText(indexOf(start), indexOf(end));
    }

    @Override
    public DkBox[] getTextRects(DkFlowPosition start, DkFlowPosition end) {
        return mPage.getRects(indexOf(start), indexOf(end));
    }

    @Override
    public DkFlowPosition[] getSelectionRange(DkPos location, DkPos pivot) {
        int a = mPage.hitTest(location.mX, location.mY, true);
        int b = mPage.hitTest(pivot.mX, pivot.mY, true);
        if (a < 0 || b < 0) {
            return new DkFlowPosition[0];
        }
        return new DkFlowPosition[]{posOf(Math.min(a, b)), posOf(Math.max(a, b) + 1)};
    }

    @Override
    public DkFlowPosition[] hitTestTextRange(DkPos location) {
        return hitTestTextRangeByMode(location, 2);
    }

    /**
     * Mode 2 gives the word under the point, any other mode the character.
     */
    @Override
    public DkFlowPosition[] hitTestTextRangeByMode(DkPos location, int mode) {
        int index = mPage.hitTest(location.mX, location.mY, false);
        if (index < 0) {
            return new DkFlowPosition[0];
        }
        int[] range = mode == 2 ? mPage.wordAt(index) : new int[]{index, index + 1};
        return new DkFlowPosition[]{posOf(range[0]), posOf(range[1])};
    }

    @Override
    public DkeLinkInfo hitTestLink(DkPos location) {
        int index = mPage.hitTest(location.mX, location.mY, false);
        if (index < 0) {
            return null;
        }
        int[] idx = mPage.mCharIndex.get(index);
        return mBook.linkAt(mChapterIndex, idx[0], idx[1]);
    }

    @Override
    public DkeHitTestInfo hitTestObject(DkPos location) {
        if (mImages != null) {
            for (DkeBook.PageImage image : mImages) {
                if (image.mInfo.mBoundingBox.contains(location.mX, location.mY)) {
                    return image.mInfo;
                }
            }
        }
        return null;
    }

    @Override
    public DkeHitTestInfo[] getFootnotes() {
        return new DkeHitTestInfo[0];
    }

    @Override
    public DkeHitTestInfo[] getInteractiveImages() {
        return new DkeHitTestInfo[0];
    }

    /**
     * The images of the page; the kernel draws them with the page.
     */
    @Override
    public DkeHitTestInfo[] getImages() {
        if (mImages == null) {
            return new DkeHitTestInfo[0];
        }
        DkeHitTestInfo[] infos = new DkeHitTestInfo[mImages.size()];
        for (int i = 0; i < infos.length; ++i) {
            infos[i] = mImages.get(i).mInfo;
        }
        return infos;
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

    /**
     * Flag 1 hides the text when the page is drawn.
     */
    @Override
    public void setInvisible(int flags) {
        mInvisible = flags;
    }

    @Override
    public CharSequence getChars() {
        return mPage.mChars.toString();
    }

    @Override
    public DkFlowPosition[] getCharPositions() {
        DkFlowPosition[] positions = new DkFlowPosition[mPage.charCount()];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = posOf(i);
        }
        return positions;
    }

    @Override
    public DkBox getFrameBoundary(long index) {
        return new DkBox();
    }

    @Override
    public DkBox getFrameBoxOnPage(long index) {
        return new DkBox();
    }
}
