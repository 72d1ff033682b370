// Stand-in for the native layout kernel: DkpPageEx, a reflowed page of a PDF, served in Java.
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkTextLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow page of PdfBoxFlow: its characters with their boxes on the reading page, and positions
 * in the PDF pages' text.
 */
class PdfBoxFlowPage extends DkpPageEx {
    private final PdfBoxFlow mFlow;
    private final PdfBoxFlow.Layout mLayout;
    private final DkFlowPosition[] mPositions;

    PdfBoxFlowPage(PdfBoxFlow flow, PdfBoxFlow.Layout layout) {
        super(0, 0);
        mFlow = flow;
        mLayout = layout;
        DkTextLayout.Page page = layout.mPage;
        mPositions = new DkFlowPosition[page.charCount()];
        for (int i = 0; i < mPositions.length; ++i) {
            mPositions[i] = flow.charPosition(layout, i);
        }
    }

    PdfBoxFlow.Layout getLayout() {
        return mLayout;
    }

    @Override
    public DkFlowPosition getPageStartPos() {
        return mLayout.mStart;
    }

    @Override
    public DkFlowPosition getPageEndPos() {
        return mLayout.mEnd;
    }

    @Override
    protected float getWidth() {
        return mLayout.mPage == null ? 0 : (mLayout.mPage.mCharBoxes.isEmpty() ? 0 : mLayout.mPage.mCharBoxes.get(0).mX1);
    }

    @Override
    protected float getHeight() {
        return mLayout.mPage == null ? 0 : mLayout.mPage.mHeight;
    }

    @Override
    protected void freePageContent() {
    }

    @Override
    protected void parse() {
    }

    private static int compare(DkFlowPosition a, DkFlowPosition b) {
        if (a.mChapterIndex != b.mChapterIndex) {
            return a.mChapterIndex < b.mChapterIndex ? -1 : 1;
        }
        if (a.mParaIndex != b.mParaIndex) {
            return a.mParaIndex < b.mParaIndex ? -1 : 1;
        }
        return a.mAtomIndex == b.mAtomIndex ? 0 : a.mAtomIndex < b.mAtomIndex ? -1 : 1;
    }

    /** The index of the first character at or after a position; the count when none is. */
    private int indexOf(DkFlowPosition pos) {
        if (pos == null) {
            return 0;
        }
        for (int i = 0; i < mPositions.length; ++i) {
            if (compare(mPositions[i], pos) >= 0) {
                return i;
            }
        }
        return mPositions.length;
    }

    @Override
    public String getTextContentOfRange(DkFlowPosition posFirst, DkFlowPosition posLast) {
        int a = indexOf(posFirst);
        int b = indexOf(posLast);
        return mLayout.mPage.getText(Math.min(a, b), Math.max(a, b)).replace("\u200B", "");
    }

    @Override
    public DkBox[] getTextRects(DkFlowPosition posFirst, DkFlowPosition posLast) {
        int a = indexOf(posFirst);
        int b = indexOf(posLast);
        return mLayout.mPage.getRects(Math.min(a, b), Math.max(a, b));
    }

    @Override
    public DkFlowPosition[] getSelectionRange(DkPos posFirst, DkPos posLast) {
        int a = mLayout.mPage.hitTest(posFirst.mX, posFirst.mY, true);
        int b = mLayout.mPage.hitTest(posLast.mX, posLast.mY, true);
        if (a < 0 || b < 0) {
            return new DkFlowPosition[0];
        }
        int first = Math.min(a, b);
        int last = Math.max(a, b);
        return new DkFlowPosition[]{mPositions[first], after(last)};
    }

    private DkFlowPosition after(int index) {
        DkFlowPosition p = mPositions[index];
        return new DkFlowPosition(p.mChapterIndex, p.mParaIndex, p.mAtomIndex + 1);
    }

    @Override
    public DkFlowPosition[] hitTestTextRange(DkPos pos) {
        int index = mLayout.mPage.hitTest(pos.mX, pos.mY, false);
        if (index < 0) {
            return new DkFlowPosition[0];
        }
        int[] word = mLayout.mPage.wordAt(index);
        return new DkFlowPosition[]{mPositions[word[0]], after(Math.max(word[0], word[1] - 1))};
    }

    @Override
    public DkFlowPosition[] getCharPositions() {
        return mPositions.clone();
    }

    @Override
    public CharSequence getChars() {
        return mLayout.mPage.mChars.toString();
    }

    @Override
    protected DkpSearchResult[] findTextInPage(String searchText, int searchType) {
        List<DkpSearchResult> results = new ArrayList<DkpSearchResult>();
        if (searchText == null || searchText.isEmpty()) {
            return new DkpSearchResult[0];
        }
        String text = mLayout.mPage.mChars.toString();
        String lower = text.toLowerCase();
        String key = searchText.toLowerCase();
        int from = 0;
        int index;
        while ((index = lower.indexOf(key, from)) >= 0) {
            DkpSearchResult r = new DkpSearchResult();
            r.mMatchStartPos = mPositions[index];
            r.mMatchEndPos = after(index + key.length() - 1);
            int s = Math.max(0, index - 20);
            int e = Math.min(text.length(), index + key.length() + 20);
            r.mSnippetText = text.substring(s, e);
            r.mStartPosInSnippet = index - s;
            r.mEndPosInSnippet = index - s + key.length();
            results.add(r);
            from = index + key.length();
        }
        return results.toArray(new DkpSearchResult[0]);
    }
}
