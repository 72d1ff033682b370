// Stand-in for the native layout kernel: a PDF book of the kernel's PDF library, read through pdfbox.
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkRenderInfo;
import com.evlerio.pdfium.PdfiumCore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages are numbered from 1; their text and character boxes come from pdfbox's text stripper, in
 * PDF points with the origin at the top left. Reflowed pages come from PdfBoxFlow.
 */
class PdfBoxBook extends DkpBook {
    private final PDDocument mDocument;
    private final PdfBoxPage[] mPages;
    private PDFRenderer mRenderer = null;
    private PdfBoxFlow mFlow = null;
    private List<DkpOutlineItem[]> mOutline = null;

    PdfBoxBook(PDDocument document) {
        super(0);
        mDocument = document;
        mPages = new PdfBoxPage[document.getNumberOfPages()];
    }

    PDDocument getDocument() {
        return mDocument;
    }

    @Override
    public void close() {
        try {
            mDocument.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPdfLib(DkPdfLib pdfLib) {
    }

    @Override
    public int getPageCount() {
        return mPages.length;
    }

    private PDRectangle boxOf(long page) {
        PDPage p = mDocument.getPage((int) page - 1);
        PDRectangle box = p.getCropBox();
        return box == null ? p.getMediaBox() : box;
    }

    @Override
    public int getPageWidth(long page) {
        return Math.round(boxOf(page).getWidth());
    }

    @Override
    public int getPageHeight(long page) {
        return Math.round(boxOf(page).getHeight());
    }

    @Override
    public DkpPage acquireFixedPage(long page) {
        return getPage(page);
    }

    @Override
    public void releaseFixedPage(long page) {
    }

    @Override
    public DkpPageEx acquireFlowPage(DkFlowPosition pos, DkpFlowParserOption parserOption) {
        return acquireFlowPage(pos, parserOption, 1);
    }

    @Override
    public void releaseFlowPage(DkFlowPosition pos, DkpFlowParserOption parserOption) {
    }

    @Override
    public DkpPageEx acquireFlowPage(DkFlowPosition pos, DkpFlowParserOption parserOption, int recursive) {
        return getPageEx(pos, parserOption, recursive);
    }

    @Override
    public void releaseFlowPage(DkpPageEx pageEx) {
    }

    @Override
    public void setDefaultFont(String fontPath, int charset) {
    }

    @Override
    public synchronized void releaseAllPages() {
        for (int i = 0; i < mPages.length; ++i) {
            mPages[i] = null;
        }
    }

    @Override
    public DkFlowPosition[] parseFixedPage(long pageNo) {
        PdfBoxPage page = (PdfBoxPage) getPage(pageNo);
        page.parse();
        return new DkFlowPosition[]{page.getPageStartPos(), page.getPageEndPos()};
    }

    @Override
    public void renderFixedPage(DkRenderInfo renderInfo) {
        renderPage(renderInfo);
    }

    @Override
    public void renderFlowPage(DkFlowRenderOption renderOption, DkFlowPosition pos, DkpFlowParserOption parserOption) {
        if (renderOption == null || renderOption.mBitmap == null || renderOption.mBitmap.isRecycled()) {
            return;
        }
        PdfBoxFlow.Layout layout = flow().layout(pos, parserOption, 1);
        if (layout == null) {
            return;
        }
        if (layout.mPicturePageNo > 0) {
            synchronized (this) {
                if (mRenderer == null) {
                    mRenderer = new PDFRenderer(mDocument);
                }
                DkBox box = layout.mPictureBox;
                PdfiumCore.renderToBitmap(mDocument, mRenderer, renderOption.mBitmap, layout.mPicturePageNo - 1,
                        (int) box.mX0, (int) box.mY0, (int) (box.mX1 - box.mX0), (int) (box.mY1 - box.mY0));
            }
            return;
        }
        int color = renderOption.mTextColor == null ? 0xFF000000 : renderOption.mTextColor.toArgb();
        layout.mPage.render(renderOption.mBitmap, color);
    }

    private synchronized PdfBoxFlow flow() {
        if (mFlow == null) {
            mFlow = new PdfBoxFlow(this);
        }
        return mFlow;
    }

    @Override
    public DkpSearchResult[] findTextInPage(long fixedPageNo, String text, int searchType) {
        if (fixedPageNo < 1 || fixedPageNo > mPages.length) {
            return new DkpSearchResult[0];
        }
        return getPage(fixedPageNo).findTextInPage(text, searchType);
    }

    /**
     * Item 0 is the root; the items are numbered depth-first.
     */
    @Override
    public synchronized DkpOutlineItem[] getChildOutlineItems(int itemID) {
        if (mOutline == null) {
            mOutline = new ArrayList<DkpOutlineItem[]>();
            mOutline.add(null);
            PDDocumentOutline outline = mDocument.getDocumentCatalog().getDocumentOutline();
            mOutline.set(0, outline == null ? new DkpOutlineItem[0] : load(outline));
        }
        if (itemID < 0 || itemID >= mOutline.size()) {
            return new DkpOutlineItem[0];
        }
        return mOutline.get(itemID);
    }

    private DkpOutlineItem[] load(PDOutlineNode node) {
        List<DkpOutlineItem> items = new ArrayList<DkpOutlineItem>();
        for (PDOutlineItem child : node.children()) {
            int id = mOutline.size();
            mOutline.add(null);
            long pageNo = 0;
            try {
                PDPage page = child.findDestinationPage(mDocument);
                if (page != null) {
                    pageNo = mDocument.getPages().indexOf(page) + 1;
                }
            } catch (IOException e) {
                pageNo = 0;
            }
            DkpOutlineItem item = new DkpOutlineItem(id, child.getTitle(), pageNo, child.hasChildren());
            items.add(item);
            mOutline.set(id, load(child));
        }
        return items.toArray(new DkpOutlineItem[0]);
    }

    @Override
    protected synchronized DkpPage getPage(long page) {
        int index = (int) page - 1;
        if (mPages[index] == null) {
            mPages[index] = new PdfBoxPage(this, index);
        }
        return mPages[index];
    }

    @Override
    protected DkpPageEx getPageEx(DkFlowPosition pos, DkpFlowParserOption parserOption, int recursive) {
        PdfBoxFlow.Layout layout = flow().layout(pos, parserOption, recursive);
        return layout == null ? null : new PdfBoxFlowPage(flow(), layout);
    }

    @Override
    protected void releasePageEx(DkpPageEx pageEx) {
    }

    @Override
    protected void releasePage(DkpPage page) {
    }

    @Override
    protected synchronized void renderPage(DkRenderInfo renderInfo) {
        if (mRenderer == null) {
            mRenderer = new PDFRenderer(mDocument);
        }
        int x = -(int) (renderInfo.mPageRect.mX0 * renderInfo.mScale);
        int y = -(int) (renderInfo.mPageRect.mY0 * renderInfo.mScale);
        int w = (int) (getPageWidth(renderInfo.mPageNum) * renderInfo.mScale);
        int h = (int) (getPageHeight(renderInfo.mPageNum) * renderInfo.mScale);
        PdfiumCore.renderToBitmap(mDocument, mRenderer, renderInfo.mBitmap, (int) renderInfo.mPageNum - 1, x, y, w, h);
    }
}
