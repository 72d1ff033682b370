// Stand-in for the pdfium-android PDF engine: an open PDF document, served through pdfbox.
package com.evlerio.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    final PDDocument mDocument;
    PDFRenderer mRenderer;

    PdfDocument(PDDocument document) {
        mDocument = document;
    }

    public PDDocument getPDDocument() {
        return mDocument;
    }

    /**
     * An outline entry: its title, the 0-based page it leads to and its children.
     */
    public static class Bookmark {
        final List<Bookmark> mChildren = new ArrayList<Bookmark>();
        String mTitle = "";
        long mPageIdx = 0;

        public List<Bookmark> getChildren() {
            return mChildren;
        }

        public boolean hasChildren() {
            return !mChildren.isEmpty();
        }

        public String getTitle() {
            return mTitle;
        }

        public long getPageIdx() {
            return mPageIdx;
        }
    }
}
