/*
 * Builds one node of a PDF table of contents from an outline item and recursively builds all of
 * its children. Entries are numbered in preorder: each child takes the next free index after its
 * earlier siblings' whole subtrees. The top-level index is passed unchanged to all descendants.
 * Each entry stores a char anchor for its destination page. The page anchor is looked up through
 * the owning document only on first request, and again whenever the cached one is no longer valid.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.pdflib.DkpBook;
import com.evlerio.kernel.pdflib.DkpOutlineItem;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PointAnchor;

public class PdfContentEntry extends ContentEntry {
    private final PdfDocument mPdfDoc;
    private final int mTopIndex;
    private final int mContentIndex;
    private final PdfContentEntry[] mChildEntries;
    private final String mTitle;
    private final PointAnchor mContentAnchor;
    private final int mDepth;
    private final boolean mIsValid;

    private PageAnchor mPageAnchor = null;

    /**
     * The children are built before the title and anchor are set, so a deep outline recurses down
     * the whole subtree inside this constructor.
     */
    protected PdfContentEntry(PdfDocument doc, int depth, int topIndex, int entryIndex, DkpBook bookBlock, DkpOutlineItem outlineItem) {
        mPdfDoc = doc;
        mDepth = depth;
        mTopIndex = topIndex;
        mContentIndex = entryIndex;

        DkpOutlineItem[] children = bookBlock.getChildOutlineItems(outlineItem.mIndex);
        mChildEntries = new PdfContentEntry[children.length];
        // Example: an entry at index 0 whose first child has two descendants numbers that child 1
        // and the next child 4.
        int currEntryIndex = mContentIndex + 1;
        for (int i = 0; i < mChildEntries.length; ++i) {
            mChildEntries[i] = new PdfContentEntry(mPdfDoc, mDepth + 1, topIndex, currEntryIndex, bookBlock, children[i]);
            currEntryIndex += mChildEntries[i].getDescendantCount() + 1;
        }
        mTitle = outlineItem.mTitle;
        // Only a destination page above 0 makes the entry valid. Invalid entries get a (0, 0, 0)
        // anchor instead.
        mIsValid = outlineItem.mDestPageNum > 0;
        if (mIsValid) {
            mContentAnchor = PdfEngineHelper.getCharAnchor(new DkFlowPosition(outlineItem.mDestPageNum, 0, 0));
        } else {
            mContentAnchor = new PdfCharAnchor(0, 0, 0);
        }
    }

    public int getTopLevelIndex() {
        return mTopIndex;
    }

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
        // An anchor that has become invalid is rebuilt rather than returned.
        if (mPageAnchor == null || !mPageAnchor.getIsValid()) {
            mPageAnchor = mPdfDoc.getSinglePageAnchor(mContentAnchor);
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
        return mIsValid;
    }
}
