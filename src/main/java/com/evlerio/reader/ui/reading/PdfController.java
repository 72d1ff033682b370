/*
 * Drives reading of a PDF book in either fixed-page mode or reflowed-text mode, supplying the PDF
 * view, interaction controller and reading feature to the shared reading controller. The inner
 * feature object holds the current mode. When the mode is switched, it detaches the document,
 * swaps the view, rebuilds layout and render params, and then restores the position and
 * annotations. Layout params take their font size, margins and page size from the book's saved
 * FixedInfo, which the feature also updates for zoom, crop margins and scale type before
 * refreshing pages. Saving the reading position writes the live zoom, the visible page origin and
 * the orientation back into that FixedInfo.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.Optional;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.FixedInfo;
import com.evlerio.reader.domain.bookshelf.ReadingPosition;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.pdf.PdfCharAnchor;
import com.evlerio.reader.domain.document.pdf.PdfDocumentListener;
import com.evlerio.reader.domain.document.pdf.PdfLayoutParams;
import com.evlerio.reader.domain.document.pdf.PdfRenderParams;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.reader.ui.general.PagesView;

public class PdfController extends ReadingController implements PdfDocumentListener {
    protected class PdfReadingFeatureImpl extends ReadingController.ReadingFeatureImpl {
        /**
         * Starts from whether the saved FixedInfo is valid, so a book last read in reflow mode
         * reopens in reflow mode; setFixedMode writes this flag back.
         */
        private boolean mInFixedMode = true;
        private boolean mTakeNoteMode = false;

        public PdfReadingFeatureImpl() {
            mInFixedMode = PdfController.this.mReadingBook.getReadingPosition().getFixedInfo().isValid();
        }

        public int getPageTextColor() {
            // Fixed pages get black text; reflow returns 0 here.
            return inFixedMode() ? Color.BLACK : 0;
        }

        public void setFixedMode(boolean fixedMode) {
            if (mInFixedMode != fixedMode) {
                // The anchor is read from what is shown now, so it must be taken before the
                // presenter's document is cleared; it is needed to reopen at the same page.
                PageAnchor currentPageAnchor = getCurrentPageAnchor();
                // The document is detached first, so the view switch and the param changes below
                // take effect with no document attached.
                PdfController.this.getPdfView().getShowingDocPresenter().setDocument(null, null);
                mInFixedMode = fixedMode;
                if (mInFixedMode) {
                    PdfController.this.getPdfView().showFixedView();
                } else {
                    PdfController.this.getPdfView().showFlowView();
                }
                // Both param sets are rebuilt because initDocLayoutParams and initDocRenderParams
                // depend on mInFixedMode, for example page size -1 and no background drawable in
                // fixed mode.
                PdfController.this.adjustDocParams(PdfController.this.newDocLayoutParams(), PdfController.this.newDocRenderParams());
                // After the swap, the showing presenter may have no document. In that case the
                // document is attached at the saved anchor together with the annotations;
                // otherwise the code only jumps to the saved page.
                if (PdfController.this.getPdfView().getShowingDocPresenter().getDocument() == null) {
                    PdfController.this.getPdfView().getShowingDocPresenter().setDocument(PdfController.this.mDocument, currentPageAnchor);
                    PdfController.this.getPdfView().getShowingDocPresenter().setAnnotations(PdfController.this.mReadingBook.getAnnotations());
                } else {
                    gotoPage(currentPageAnchor);
                }
                // Persists the mode into the reading position, so the constructor picks it up the
                // next time the book opens.
                PdfController.this.mReadingBook.getReadingPosition().getFixedInfo().setIsValid(fixedMode);
                PdfController.this.applyPageAnimationMode();
            }
        }

        public boolean inFixedMode() {
            return mInFixedMode;
        }

        /**
         * Updates the book's own FixedInfo in place with the view's zoom factor and, in fixed mode
         * only, the top-left of the visible part of the current page, then returns that same
         * object.
         */
        public FixedInfo getCurrentFixedInfo() {
            PdfView pdfView = (PdfView) PdfController.this.mReadingView;
            FixedInfo fixedInfo = getReadingBook().getReadingPosition().getFixedInfo();
            fixedInfo.setZoomFactor(pdfView.getZoomFactor());
            if (inFixedMode()) {
                Rect currentPageVisiableRect = pdfView.getCurrentPageVisiableRect();
                fixedInfo.setLeftTop(currentPageVisiableRect.left, currentPageVisiableRect.top);
            }
            return fixedInfo;
        }

        /**
         * Stores the margins, pushes them to the view, rebuilds only the layout params (null is
         * passed for render params) and repaints.
         */
        public void setPageContentMargins(RectF[] margins) {
            PdfController.this.mReadingBook.getReadingPosition().getFixedInfo().setContentMargins(margins);
            PdfController.this.getPdfView().setPageContentMargins(PdfController.this.getPageContentMargins());
            PdfController.this.adjustDocParams(PdfController.this.newDocLayoutParams(), null);
            refreshPages();
        }

        public void setPageScaleType(FixedPagesView.PageScaleType pageScaleType) {
            PdfController.this.mReadingBook.getReadingPosition().getFixedInfo().setScaleType(pageScaleType);
            PdfController.this.getPdfView().setPageScaleType(pageScaleType);
            refreshPages();
        }

        public boolean supportsCouplePageMode() {
            return false;
        }

        public boolean inCouplePageMode() {
            return false;
        }

        public boolean allowsChsToCht() {
            return false;
        }

        /**
         * Steps the saved font size to the next larger size from the prefs. When the prefs return
         * a size no larger, the maximum has been reached, nothing changes and the method returns
         * false. Otherwise the layout params are rebuilt so that the new size reaches
         * getReFlowPageFontSize.
         */
        public boolean zoomIn() {
            FixedInfo fixedInfo = getReadingBook().getReadingPosition().getFixedInfo();
            int fontSize = fixedInfo.getFontSize();
            int largerFontSize = PdfController.this.mReadingPrefs.getLargerFontSize(fontSize);
            if (largerFontSize <= fontSize) {
                return false;
            }
            fixedInfo.setFontSize(largerFontSize);
            PdfController.this.adjustDocParams(PdfController.this.newDocLayoutParams(), null);
            refreshPages();
            return true;
        }

        /**
         * Mirror of zoomIn: returns false without changes when the prefs offer no smaller size.
         */
        public boolean zoomOut() {
            FixedInfo fixedInfo = getReadingBook().getReadingPosition().getFixedInfo();
            int fontSize = fixedInfo.getFontSize();
            int smallerFontSize = PdfController.this.mReadingPrefs.getSmallerFontSize(fontSize);
            if (smallerFontSize >= fontSize) {
                return false;
            }
            fixedInfo.setFontSize(smallerFontSize);
            PdfController.this.adjustDocParams(PdfController.this.newDocLayoutParams(), null);
            refreshPages();
            return true;
        }

        /**
         * Uses the same test as zoomIn, so it is true exactly when zoomIn would return false.
         */
        public boolean isMaxFontSize() {
            int fontSize = getReadingBook().getReadingPosition().getFixedInfo().getFontSize();
            return PdfController.this.mReadingPrefs.getLargerFontSize(fontSize) <= fontSize;
        }

        public boolean isMinFontSize() {
            int fontSize = getReadingBook().getReadingPosition().getFixedInfo().getFontSize();
            return PdfController.this.mReadingPrefs.getSmallerFontSize(fontSize) >= fontSize;
        }

        public void setTakeNoteMode(boolean takeNote) {
        }

        public boolean getTakeNoteMode() {
            return false;
        }
    }

    public PdfController(ManagedContextBase managedContextBase, Book book, Anchor anchor) {
        super(managedContextBase, book, anchor);
    }

    /**
     * Base initialization runs only once mDocOpened is set.
     */
    protected void onDocInit() {
        if (mDocOpened) {
            super.onDocInit();
        }
    }

    /**
     * onDocInit is also called here, before the base reading init, so document initialization can
     * happen on this path once the document is open.
     */
    protected void onReadingInit() {
        onDocInit();
        super.onReadingInit();
    }

    protected void onCurrentPageReady(PagesView.PagePresenter pagePresenter) {
        super.onCurrentPageReady(pagePresenter);
    }

    protected void onReadingReady() {
        super.onReadingReady();
    }

    /**
     * Left empty, so no orientation is applied here for PDF reading.
     */
    protected void applyReadingOrientation() {
    }

    protected ReadingInteractionController newInteractionController() {
        return new PdfInteractionController(getContext(), getReadingFeature(), mReadingView);
    }

    protected ReadingView newReadingView() {
        return new PdfView(getContext(), this);
    }

    protected ReadingFeatureImpl newReadingFeature() {
        return new PdfReadingFeatureImpl();
    }

    /**
     * The font size is set here, and initDocLayoutParams then fills the remaining fields and sets
     * the font size again from the same source.
     */
    protected DocLayoutParams newDocLayoutParams() {
        PdfLayoutParams pdfLayoutParams = new PdfLayoutParams();
        pdfLayoutParams.mFontSize = getReFlowPageFontSize();
        initDocLayoutParams(pdfLayoutParams);
        return pdfLayoutParams;
    }

    protected DocRenderParams newDocRenderParams() {
        DocRenderParams pdfRenderParams = new PdfRenderParams();
        initDocRenderParams(pdfRenderParams);
        return pdfRenderParams;
    }

    /**
     * After base init, fixed mode sets page width and height to -1, while reflow mode derives the
     * font scale. For example, a font size of 20 with a default of 20 gives 20/20*2.6 = 2.6, and a
     * font size of 30 gives 3.9.
     */
    protected void initDocLayoutParams(DocLayoutParams docLayoutParams) {
        PdfLayoutParams pdfLayoutParams = (PdfLayoutParams) docLayoutParams;
        super.initDocLayoutParams(pdfLayoutParams);
        pdfLayoutParams.mFontSize = getReFlowPageFontSize();
        if (this.mReadingFeature.inFixedMode()) {
            pdfLayoutParams.mPageWidth = -1;
            pdfLayoutParams.mPageHeight = -1;
        } else {
            pdfLayoutParams.mFontScale = (((float) pdfLayoutParams.mFontSize) / ((float) this.mReadingFeature.getPrefs().getDefFontSize())) * 2.6f;
        }
        pdfLayoutParams.mContentMargins = getPageContentMargins();
    }

    protected void initDocRenderParams(DocRenderParams docRenderParams) {
        super.initDocRenderParams(docRenderParams);
        // In fixed mode the background drawable is cleared, so pages render without the reading
        // background.
        if (this.mReadingFeature.inFixedMode()) {
            docRenderParams.mBackgroundDrawable = null;
        }
    }

    /**
     * Maps the content entry's anchor to the single page that contains it.
     */
    protected PageAnchor getPageAnchor(ContentEntry contentEntry) {
        return this.mDocument.getSinglePageAnchor(contentEntry.getPageAnchor());
    }

    /**
     * The start char's fixed index is treated as 0-based and turned into a page count. For
     * example, index 9 in a 40-page document gives 10/40*100 = 25; the result is clamped to
     * 0..100.
     */
    protected float getPagePercentPos(PageAnchor pageAnchor) {
        return Math.max(0.0f, Math.min((((float) (((PdfCharAnchor) pageAnchor.getStartAnchor()).getFixedIndex() + 1L)) / this.mDocument.getIntrinsicPageCount()) * 100.0f, 100.0f));
    }

    protected void fillCurrentReadingPosition(ReadingPosition readingPosition) {
        super.fillCurrentReadingPosition(readingPosition);
        // getCurrentFixedInfo updates and returns the book's own FixedInfo, so this field and the
        // book share that object.
        readingPosition.mFixedInfo = this.mReadingFeature.getCurrentFixedInfo();
        readingPosition.mFixedInfo.setReadingOrientation(this.mReadingFeature.isLandscapeOriented() ? ReadingOrientation.LANDSCAPE : ReadingOrientation.PORTRAIT);
    }

    /**
     * In fixed mode the optional is set to true only when pages are scaled to match width; reflow
     * mode defers to the base choice.
     */
    public void chooseStatusBarStyle(Optional<Boolean> optional) {
        if (this.mReadingFeature.inFixedMode()) {
            optional.setValue(Boolean.valueOf(getPdfView().getPageScaleType() == FixedPagesView.PageScaleType.MATCH_WIDTH));
        } else {
            super.chooseStatusBarStyle(optional);
        }
    }

    private PdfView getPdfView() {
        return (PdfView) this.mReadingView;
    }

    private RectF[] getPageContentMargins() {
        return this.mReadingBook.getReadingPosition().getFixedInfo().getContentMargins();
    }

    /**
     * A font size of 0 is treated as unset: it is replaced with the default and written back, so
     * later calls and zoom steps start from that value.
     */
    private int getReFlowPageFontSize() {
        FixedInfo fixedInfo = this.mReadingBook.getReadingPosition().getFixedInfo();
        int fontSize = fixedInfo.getFontSize();
        if (fontSize == 0) {
            fontSize = this.mReadingPrefs.getDefFontSize();
            fixedInfo.setFontSize(fontSize);
        }
        return fontSize;
    }
}
