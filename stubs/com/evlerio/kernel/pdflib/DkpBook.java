// Stand-in for the native layout kernel: DkpBook, a PDF book of the kernel's PDF library, served in Java.
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkRenderInfo;

/**
 * A PDF book. Pages are numbered from 1. Fixed pages are the PDF's own pages; flow pages are its
 * text laid out anew (a book may not offer them and return null).
 */
public abstract class DkpBook {
    protected final long mHandle;

    protected DkpBook(long handle) {
        mHandle = handle;
    }

    public abstract void close();

    public abstract void setPdfLib(DkPdfLib pdfLib);

    public abstract int getPageCount();

    public abstract int getPageWidth(long page);

    public abstract int getPageHeight(long page);

    public abstract DkpPage acquireFixedPage(long page);

    public abstract void releaseFixedPage(long page);

    public abstract DkpPageEx acquireFlowPage(DkFlowPosition pos, DkpFlowParserOption parserOption);

    public abstract void releaseFlowPage(DkFlowPosition pos, DkpFlowParserOption parserOption);

    public abstract DkpPageEx acquireFlowPage(DkFlowPosition pos, DkpFlowParserOption parserOption, int recursive);

    public abstract void releaseFlowPage(DkpPageEx pageEx);

    public abstract void setDefaultFont(String fontPath, int charset);

    public abstract void releaseAllPages();

    /**
     * Reads the page and gives the positions of its first and past-its-last character.
     */
    public abstract DkFlowPosition[] parseFixedPage(long pageNo);

    public abstract void renderFixedPage(DkRenderInfo renderInfo);

    public abstract void renderFlowPage(DkFlowRenderOption renderOption, DkFlowPosition pos, DkpFlowParserOption parserOption);

    public abstract DkpSearchResult[] findTextInPage(long fixedPageNo, String text, int searchType);

    public abstract DkpOutlineItem[] getChildOutlineItems(int itemID);

    protected abstract DkpPage getPage(long page);

    protected abstract DkpPageEx getPageEx(DkFlowPosition pos, DkpFlowParserOption parserOption, int recursive);

    protected abstract void releasePageEx(DkpPageEx pageEx);

    protected abstract void releasePage(DkpPage page);

    protected abstract void renderPage(DkRenderInfo renderInfo);
}
