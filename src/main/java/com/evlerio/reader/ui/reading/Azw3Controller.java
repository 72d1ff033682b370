/*
 * Plugs AZW3 books into the reading framework by supplying the Mobi-family parts: the interaction
 * controller, MobiView, layout and render parameters, and a feature implementation.
 * ReadingController calls these factory methods. The layout and render parameters are created as
 * Mobi types and then filled by the base init helpers. Page anchors and page positions come from
 * mDocument, which getPagePercentPos casts to MobiDocument.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.mobi.MobiDocument;
import com.evlerio.reader.domain.document.mobi.MobiDocumentListener;
import com.evlerio.reader.domain.document.mobi.MobiLayoutParams;
import com.evlerio.reader.domain.document.mobi.MobiRenderParams;

public class Azw3Controller extends ReadingController implements MobiDocumentListener {

    public Azw3Controller(ManagedContextBase context, Book book, Anchor contentAnchorToOpen) {
        super(context, book, contentAnchorToOpen);
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        // Passes the base's mReadingFeature and mReadingView into the Mobi interaction controller.
        return new MobiInteractionController(getContext(), mReadingFeature, mReadingView);
    }

    @Override
    protected ReadingView newReadingView() {
        return new MobiView(getContext(), this);
    }

    @Override
    protected ReadingFeatureImpl newReadingFeature() {
        return new MobiReadingFeatureImpl();
    }

    @Override
    protected DocLayoutParams newDocLayoutParams() {
        MobiLayoutParams typo = new MobiLayoutParams();
        initDocLayoutParams(typo);
        return typo;
    }

    @Override
    protected DocRenderParams newDocRenderParams() {
        MobiRenderParams theme = new MobiRenderParams();
        initDocRenderParams(theme);
        return theme;
    }

    @Override
    protected PageAnchor getPageAnchor(ContentEntry entry) {
        // Looks up the single page anchor that holds the entry's content anchor.
        return mDocument.getSinglePageAnchor(entry.getContentAnchor());
    }

    @Override
    protected float getPagePercentPos(PageAnchor anchor) {
        // The cast requires the opened document to be a MobiDocument; any other type throws
        // ClassCastException.
        return ((MobiDocument) mDocument).getPagePosition(anchor);
    }

    @Override
    protected void applyReadingOrientation() {
        // Do nothing.
    }

    protected class MobiReadingFeatureImpl extends ReadingFeatureImpl {

        protected MobiReadingFeatureImpl() {
        }

        @Override
        public int getPageTextColor() {
            // Page text color follows the body color.
            return getBodyColor();
        }

        @Override
        public boolean inFixedMode() {
            // Always reports non-fixed mode, and setFixedMode ignores requests, so fixed mode can
            // never be switched on.
            return false;
        }

        @Override
        public void setFixedMode(boolean fixedMode) {
            // Do nothing.
        }
    }
}
