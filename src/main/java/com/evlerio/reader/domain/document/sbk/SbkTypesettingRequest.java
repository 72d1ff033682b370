/*
 * Pairs a single-page anchor with its listener. Each request starts with a new result object of
 * its own, which the request holds from construction on.
 */
package com.evlerio.reader.domain.document.sbk;

public class SbkTypesettingRequest {
    public final SbkSinglePageAnchor mPageAnchor;
    public final SbkSingleTypesettingListener mListener;
    public final SbkSingleTypesettingResult mResult = new SbkSingleTypesettingResult();

    public SbkTypesettingRequest(SbkSinglePageAnchor pageAnchor, SbkSingleTypesettingListener listener) {
        mPageAnchor = pageAnchor;
        mListener = listener;
    }
}
