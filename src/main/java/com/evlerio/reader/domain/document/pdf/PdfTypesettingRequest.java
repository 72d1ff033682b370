/*
 * Pairs a page anchor and a listener with a new result object, which addTypesettingRequest returns
 * for the caller to watch or discard.
 */
package com.evlerio.reader.domain.document.pdf;

public class PdfTypesettingRequest {
    public final PdfSinglePageAnchor mPageAnchor;
    public final PdfSingleTypesettingListener mListener;
    public final PdfSingleTypesettingResult mResult = new PdfSingleTypesettingResult();

    public PdfTypesettingRequest(PdfSinglePageAnchor pageAnchor, PdfSingleTypesettingListener listener) {
        mPageAnchor = pageAnchor;
        mListener = listener;
    }
}
