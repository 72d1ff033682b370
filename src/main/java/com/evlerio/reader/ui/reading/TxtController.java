/*
 * Adapts the generic reading controller to plain-text documents. The base class gets its
 * text-specific parts from the factory methods here: view, interaction controller, reading
 * feature, and layout and render params, each params object filled by the inherited init helpers.
 * A contents entry is turned into the anchor of the single page that holds it. Reading progress is
 * reported as a percentage taken from the page index once pages are counted, and from the byte
 * offset of the page start before that.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.txt.TxtCharAnchor;
import com.evlerio.reader.domain.document.txt.TxtDocument;
import com.evlerio.reader.domain.document.txt.TxtDocumentListener;
import com.evlerio.reader.domain.document.txt.TxtLayoutParams;
import com.evlerio.reader.domain.document.txt.TxtRenderParams;

public class TxtController extends ReadingController implements TxtDocumentListener {
    /**
     * Feature variant for text: the page text color follows the body color, inFixedMode always
     * reports false and setFixedMode does nothing.
     */
    protected class TxtReadingFeatureImpl extends ReadingFeatureImpl {
        protected TxtReadingFeatureImpl() {
            super();
        }

        @Override
        public int getPageTextColor() {
            return getBodyColor();
        }

        @Override
        public boolean inFixedMode() {
            return false;
        }

        @Override
        public void setFixedMode(boolean mode) {
        }
    }

    public TxtController(ManagedContextBase context, Book book, Anchor start) {
        super(context, book, start);
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        // Hands the feature and view fields held by this controller to the interaction controller,
        // so menu actions and the view share one feature object.
        return new TxtInteractionController(getContext(), mReadingFeature, mReadingView);
    }

    @Override
    protected ReadingView newReadingView() {
        return new TxtView(getContext(), this);
    }

    @Override
    protected ReadingFeatureImpl newReadingFeature() {
        return new TxtReadingFeatureImpl();
    }

    @Override
    protected DocLayoutParams newDocLayoutParams() {
        TxtLayoutParams params = new TxtLayoutParams();
        initDocLayoutParams(params);
        return params;
    }

    @Override
    protected DocRenderParams newDocRenderParams() {
        TxtRenderParams params = new TxtRenderParams();
        initDocRenderParams(params);
        return params;
    }

    @Override
    protected PageAnchor getPageAnchor(ContentEntry command) {
        // The entry's content anchor is resolved by the document into the anchor of the one page
        // that contains it.
        return mDocument.getSinglePageAnchor(command.getContentAnchor());
    }

    @Override
    protected float getPagePercentPos(PageAnchor pageAnchor) {
        // Both casts assume a TxtDocument whose page anchors start at a TxtCharAnchor; any other
        // type throws ClassCastException.
        TxtDocument document = (TxtDocument)mDocument;
        TxtCharAnchor pos = (TxtCharAnchor)pageAnchor.getStartAnchor();

        // A positive page count means pagination is known: page index 4 of 10 gives 100 * 5 /
        // 10 = 50. Otherwise the byte offset of the page start is used, e.g. 250 of 1000 bytes
        // gives 25.
        if (document.getPageCount() > 0) {
            // Adding one to the zero-based index makes the last page reach exactly 100.
            return 100.0f * ((float)(document.getPageIndex(pageAnchor) + 1) / document.getPageCount());
        } else if (document.getContentBytes() == 0) {
            return 100.0f;
        } else {
            return 100.0f * ((float)pos.getByteOffset() / document.getContentBytes());
        }
    }

    @Override
    protected void applyReadingOrientation() {
    }
}
