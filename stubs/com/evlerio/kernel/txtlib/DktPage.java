// Stand-in for the native layout kernel: DktPage, one page of a text file, served in Java.
package com.evlerio.kernel.txtlib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkTextLayout;

/**
 * A laid-out page; positions are byte offsets in the file.
 */
public class DktPage {
    final DktBook mBook;
    final DkTextLayout.Page mPage;
    final long mOffset;
    final long mEndOffset;
    final boolean mBeforeFirst;
    final boolean mAfterLast;
    final float mPageHeight;
    int mRefCount = 0;

    DktPage(DktBook book, DkTextLayout.Page page, long offset, long endOffset, boolean beforeFirst, boolean afterLast, float pageHeight) {
        mBook = book;
        mPage = page;
        mOffset = offset;
        mEndOffset = endOffset;
        mBeforeFirst = beforeFirst;
        mAfterLast = afterLast;
        mPageHeight = pageHeight;
    }

    public long getOffsetInByte() {
        return mOffset;
    }

    public long getSizeInByte() {
        return mEndOffset - mOffset;
    }

    public boolean isBeforeFirstPage() {
        return mBeforeFirst;
    }

    public boolean isAfterLastPage() {
        return mAfterLast;
    }

    public long getPageHeight() {
        return (long) mPageHeight;
    }

    private long offsetOf(int charIndexOnPage) {
        if (charIndexOnPage >= mPage.charCount()) {
            return mEndOffset;
        }
        int[] idx = mPage.mCharIndex.get(charIndexOnPage);
        return mBook.byteOffsetOf(idx[0], idx[1]);
    }

    private int charIndexOf(long byteOffset) {
        for (int i = 0; i < mPage.charCount(); ++i) {
            if (offsetOf(i) >= byteOffset) {
                return i;
            }
        }
        return mPage.charCount();
    }

    public long[] getCharPositions() {
        long[] positions = new long[mPage.charCount()];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = offsetOf(i);
        }
        return positions;
    }

    public CharSequence getChars() {
        return mPage.mChars.toString();
    }

    public String getTextContent() {
        return mPage.getText();
    }

    public String getTextContentOfRange(long start, long end) {
        return mPage.getText(charIndexOf(start), charIndexOf(end));
    }

    public DkBox[] getTextRects(long start, long end) {
        return mPage.getRects(charIndexOf(start), charIndexOf(end));
    }

    /**
     * The range between the two points, in reading order; empty when nothing lies under them.
     */
    public long[] getSelectionRange(DkPos location, DkPos pivot) {
        int a = mPage.hitTest(location.mX, location.mY, true);
        int b = mPage.hitTest(pivot.mX, pivot.mY, true);
        if (a < 0 || b < 0) {
            return new long[0];
        }
        int from = Math.min(a, b);
        int to = Math.max(a, b) + 1;
        return new long[]{offsetOf(from), offsetOf(to)};
    }

    /**
     * Mode 2 gives the word under the point, any other mode the character.
     */
    public long[] hitTestTextRangeByMode(DkPos location, int mode) {
        int index = mPage.hitTest(location.mX, location.mY, false);
        if (index < 0) {
            return new long[0];
        }
        int[] range = mode == 2 ? mPage.wordAt(index) : new int[]{index, index + 1};
        return new long[]{offsetOf(range[0]), offsetOf(range[1])};
    }

    public long render(DkFlowRenderOption option) {
        int color = mBook.getTextColor();
        if (option.mOptimizeForNight && option.mNightColor != null) {
            color = option.mNightColor.toArgb();
        }
        mPage.render(option.mBitmap, color, mBook.getLib().getChsToCht());
        return 0;
    }

    public long checkRenderStatus() {
        return 0;
    }
}
