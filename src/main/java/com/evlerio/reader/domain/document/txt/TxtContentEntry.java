/*
 * Represents a flat table-of-contents entry for a text document: every entry has depth zero, no
 * children, and always reports valid. Its title, indices and point anchor are fixed at
 * construction. The page anchor is resolved lazily through the owning document and recomputed
 * whenever the cached one is missing or no longer valid.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PointAnchor;

public class TxtContentEntry extends ContentEntry {
    private final TxtDocument mTxtDoc;
    private final int mTopIndex;
    private final int mContentIndex;
    private final String mTitle;
    private final PointAnchor mContentAnchor;
    private PageAnchor mPageAnchor = null;

    protected TxtContentEntry(
            TxtDocument txtDoc,
            int topIndex,
            int contentIndex,
            String title,
            PointAnchor ca) {
        mTxtDoc = txtDoc;
        mTopIndex = topIndex;
        mContentIndex = contentIndex;
        mTitle = title;
        mContentAnchor = ca;
    }

    @Override
    public int getTopLevelIndex() {
        return mTopIndex;
    }

    @Override
    public int getContentIndex() {
        return mContentIndex;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public PointAnchor getContentAnchor() {
        return mContentAnchor;
    }

    @Override
    public PageAnchor getPageAnchor() {
        // A cached anchor that reports invalid is replaced rather than returned. Each recompute
        // asks the document to map the content anchor to a single page, and that result is cached
        // until it too turns invalid.
        if (null == mPageAnchor || !mPageAnchor.getIsValid()) {
            mPageAnchor = mTxtDoc.getSinglePageAnchor(mContentAnchor);
        }
        return mPageAnchor;
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public ContentEntry[] getChildEntries() {
        return new TxtContentEntry[0];
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
