/*
 * Represents one entry of an EPUB table of contents. An entry is built either recursively from a
 * kernel TOC point, together with its whole subtree, or as a flat leaf from saved entry data.
 * Content indices follow depth-first pre-order across the tree. Each entry keeps an anchor at
 * chapter level, and when it has a portion id it asks the owning document for a finer page anchor,
 * which it caches until that anchor is no longer valid.
 */
package com.evlerio.reader.domain.document.epub;

import android.text.TextUtils;

import com.evlerio.kernel.epublib.DKETocPointWrapper;
import com.evlerio.kernel.epublib.DKFlowPosition;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PointAnchor;

public class EpubContentEntry extends ContentEntry {
    private final EpubDocument mEpubDoc;
    private final int mTopIndex;
    private final int mContentIndex;
    private final EpubCharAnchor mChapterAnchor;
    private PageAnchor mPageAnchor = null;
    private final String mTitle;
    private final EpubContentEntry[] mChildEntries;
    private final String mPortionId;
    private final int mDepth;
    private final boolean mIsValid;

    protected EpubContentEntry(final EpubDocument epubDoc, final int topIndex,
            final int contentIndex, final DKETocPointWrapper tocPoint) {
        mEpubDoc = epubDoc;
        mTopIndex = topIndex;
        mContentIndex = contentIndex;

        final int childCount = (int) tocPoint.GetChildCount();
        mChildEntries = new EpubContentEntry[childCount];
        // The first child takes the index right after this entry, and each later child skips the
        // whole subtree of the child before it. For example, entry 3 whose first child has 2
        // descendants gives that child 4 and the next child 7.
        int index = mContentIndex + 1;
        for (int i = 0; i < mChildEntries.length; ++i) {
            DKETocPointWrapper subTocPoint = tocPoint.getChildByIndexEx(i);
            mChildEntries[i] = new EpubContentEntry(mEpubDoc, mTopIndex, index, subTocPoint);
            index += mChildEntries[i].getDescendantCount() + 1;
        }

        DKFlowPosition position = new DKFlowPosition();
        tocPoint.GetDestPosition(position);
        mTitle = tocPoint.GetTitle();
        mChapterAnchor = EpubEngineHelper.getCharAnchor(position.chapterIndex,
                position.paraIndex, position.atomIndex);
        mPortionId = tocPoint.getDestPortionId();
        // Stored as one less than the depth the kernel reports.
        mDepth = tocPoint.GetDepth() - 1;
        mIsValid = tocPoint.IsContentValid();
    }

    /**
     * Builds a flat entry: no children, an anchor at the start of the chapter, an empty portion
     * id, depth 0, and always valid.
     */
    protected EpubContentEntry(final EpubDocument epubDoc, final int topIndex,
            final int contentIndex, final EpubContentEntryData entryData) {
        mEpubDoc = epubDoc;
        mTopIndex = topIndex;
        mContentIndex = contentIndex;
        mChildEntries = new EpubContentEntry[0];
        mTitle = entryData.mTitle;
        mChapterAnchor = EpubEngineHelper
                .getCharAnchor(entryData.mChapterIndex, 0, 0);
        // An empty portion id makes getPageAnchor use a single-page anchor and makes
        // getContentAnchor return the chapter anchor.
        mPortionId = "";
        mDepth = 0;
        mIsValid = true;
    }

    public long getChapterIndex() {
        return mChapterAnchor.getChapterIndex();
    }

    protected String getPortionId() {
        return mPortionId;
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
        // With a portion id, the start of the resolved page anchor is returned. If the document
        // cannot make the anchor strong, or waiting for it fails, the chapter-level anchor is
        // returned instead.
        if (!TextUtils.isEmpty(mPortionId)) {
            PageAnchor anchor = getPageAnchor();
            if (mEpubDoc.makeAnchorStrong(anchor)) {
                if (anchor.waitForStrong()) {
                    return anchor.getStartAnchor();
                }
            }
        }
        return mChapterAnchor;
    }

    @Override
    public PageAnchor getPageAnchor() {
        // The cached anchor is reused until it reports that it is invalid. It is then rebuilt from
        // the chapter and portion id, or as a single-page anchor at the chapter anchor. The cache
        // itself is not synchronized.
        if (mPageAnchor == null || !mPageAnchor.getIsValid()) {
            if (!TextUtils.isEmpty(mPortionId)) {
                mPageAnchor = mEpubDoc.getPageAnchor(mChapterAnchor.getChapterIndex(), mPortionId);
            } else {
                mPageAnchor = mEpubDoc.getSinglePageAnchor(mChapterAnchor);
            }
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
        // Returns the internal array itself, so callers work on the same array this entry holds.
        return mChildEntries;
    }

    @Override
    public boolean isValid() {
        return mIsValid;
    }
}
