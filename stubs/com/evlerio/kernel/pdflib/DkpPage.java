// Stand-in for the native layout kernel: DkpPage, one page of a PDF, served in Java.
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkPos;

/**
 * A page of a PDF book; its text positions are (page number, 0, character index).
 */
public abstract class DkpPage {
    protected final long mBookHandle;
    protected final long mPageHandle;

    protected DkpPage(long bookHandle, long pageHandle) {
        mBookHandle = bookHandle;
        mPageHandle = pageHandle;
    }

    protected abstract DkFlowPosition getPageStartPos();

    protected abstract DkFlowPosition getPageEndPos();

    protected abstract float getWidth();

    protected abstract float getHeight();

    protected abstract void freePageContent();

    protected abstract void parse();

    public abstract String getTextContentOfRange(DkFlowPosition posFirst, DkFlowPosition posLast);

    public abstract DkBox[] getTextRects(DkFlowPosition posFirst, DkFlowPosition posLast);

    public abstract DkFlowPosition[] getSelectionRange(DkPos posFirst, DkPos posLast);

    public abstract DkFlowPosition[] hitTestTextRange(DkPos pos);

    public abstract DkFlowPosition[] getCharPositions();

    public abstract CharSequence getChars();

    protected abstract DkpSearchResult[] findTextInPage(String searchText, int searchType);
}
