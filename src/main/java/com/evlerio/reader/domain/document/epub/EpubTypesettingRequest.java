/*
 * Pairs a page anchor with an optional listener (null for a couple's first page) and its own fresh
 * result.
 */
package com.evlerio.reader.domain.document.epub;

class EpubTypesettingRequest {
    public final EpubSingleTypesettingResult mResult = new EpubSingleTypesettingResult();
    public final EpubSinglePageAnchor mPageAnchor;
    public final EpubSingleTypesettingListener mListener;
    
    public EpubTypesettingRequest(EpubSinglePageAnchor pageAnchor, EpubSingleTypesettingListener listener) {
        mPageAnchor = pageAnchor;
        mListener = listener;
    }
}
