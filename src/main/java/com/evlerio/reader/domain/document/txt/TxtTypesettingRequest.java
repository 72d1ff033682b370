/*
 * Pairs a page anchor with its optional listener and a fresh result object; the result is what
 * callers hold and what the request scan checks.
 */
package com.evlerio.reader.domain.document.txt;

class TxtTypesettingRequest {
    public final TxtSinglePageAnchor mPageAnchor;
    public final TxtSingleTypesettingListener mListener;
    public final TxtSingleTypesettingResult mResult = new TxtSingleTypesettingResult();

    public TxtTypesettingRequest(
            TxtSinglePageAnchor pageAnchor,
            TxtSingleTypesettingListener listener
    ) {
        mPageAnchor = pageAnchor;
        mListener = listener;
    }
}
