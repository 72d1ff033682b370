/*
 * Page anchor for PDFs whose start and end anchors are narrowed to PdfCharAnchor.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.PageAnchor;

public abstract class PdfPageAnchor extends PageAnchor {
    @Override
    public abstract PdfCharAnchor getStartAnchor();

    @Override
    public abstract PdfCharAnchor getEndAnchor();
}
