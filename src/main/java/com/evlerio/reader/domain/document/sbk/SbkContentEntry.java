/*
 * Builds a leaf table-of-contents entry for one chapter. The title is read from the chapter item,
 * and the point anchor is set at the start of the chapter. The page anchor is resolved lazily
 * through the owning document and cached until it reports itself invalid.
 */
package com.evlerio.reader.domain.document.sbk;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PointAnchor;

public class SbkContentEntry extends ContentEntry {
    private final SbkDocument   mSbkDoc;

    private final int           mDepth;
    private final int           mTopIndex;
    private final int           mContentIndex;

    private final SbkContentEntry[] mChildEntries;

    private final String        mTitle;
    private final PointAnchor   mContentAnchor;
    /**
     * Cached page anchor; null until getPageAnchor is first called.
     */
    private PageAnchor          mPageAnchor = null;

    /**
     * chapterItem must be non-null. topIndex is passed as the first coordinate of the char anchor,
     * followed by two zeros; for example, topIndex 3 gives an anchor of (3, 0, 0).
     */
    protected SbkContentEntry(SbkDocument sbkDoc, int depth, int topIndex, int index, SbkChapterItem chapterItem) {
        Debugger.get().assertTrue(chapterItem != null);

        mSbkDoc = sbkDoc;
        mDepth = depth;
        mTopIndex = topIndex;
        mContentIndex = index;

        // Entries built here never have children, so getChildCount returns 0 and getChildEntries
        // returns an empty array rather than null.
        mChildEntries = new SbkContentEntry[0];

        mTitle = chapterItem.getItemName();

        // Start anchor of a tree node means the first paragraph and the first atom of the first leaf node.
        mContentAnchor = new SbkCharAnchor(topIndex, 0, 0);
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
        // Recompute the page anchor when it is missing or no longer valid.
        if (mPageAnchor == null || !mPageAnchor.getIsValid()) {
            mPageAnchor = mSbkDoc.getSinglePageAnchor(mContentAnchor);
        }
        return mPageAnchor;
    }

    @Override
    public int getDepth() {
        return mDepth;
    }

    @Override
    public int getChildCount() {
        return mChildEntries.length;
    }

    @Override
    public ContentEntry[] getChildEntries() {
        return mChildEntries;
    }

    @Override
    public boolean isValid() {
        return true;
    }


}
