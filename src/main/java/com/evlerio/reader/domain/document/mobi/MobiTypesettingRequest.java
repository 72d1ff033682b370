/*
 * Pairs a page anchor with an optional listener and a new result object that callers receive and
 * the queue scan checks.
 */
package com.evlerio.reader.domain.document.mobi;

class MobiTypesettingRequest {
    public final MobiSinglePageAnchor mPageAnchor;

    /**
     * May be null, as it is for the first page of a couple.
     */
    public final MobiSingleTypesettingListener mListener;

    public final MobiSingleTypesettingResult mResult = new MobiSingleTypesettingResult();

    public MobiTypesettingRequest(MobiSinglePageAnchor pageAnchor,
                            MobiSingleTypesettingListener listener) {
        mPageAnchor = pageAnchor;
        mListener = listener;
    }
}
