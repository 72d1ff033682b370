/*
 * Represents one flat table-of-contents entry built from a DkmChapter. It keeps the chapter title,
 * uses the chapter's paragraph index as its top-level index, and points at the first character of
 * that paragraph. The page holding that point is fetched from the owning MobiDocument only when
 * asked for, then cached. Entries never have children, so child count and depth are zero.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.kernel.mobilib.DkmChapter;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PointAnchor;

/**
 * 文件条目。
 */
public class MobiContentEntry extends ContentEntry
{
    private final MobiDocument mMobiDoc;
    private final String mTitle;
    private final int mTopIndex;
    private final PointAnchor mContentAnchor;
    private final int mContentIndex;

    private PageAnchor mPageAnchor = null;

    protected MobiContentEntry(MobiDocument mobiDoc, DkmChapter chapter, int contentIndex)
    {
        mMobiDoc = mobiDoc;
        mTitle = chapter.title;
        mTopIndex = chapter.paraIndex;
        // Element and character 0 put the anchor at the very start of the chapter's paragraph,
        // e.g. paraIndex 12 gives (12, 0, 0).
        mContentAnchor = new MobiCharAnchor(chapter.paraIndex, 0, 0);
        mContentIndex = contentIndex;
    }

    @Override
    public int getTopLevelIndex()
    {
        return mTopIndex;
    }

    /**
     * 目录编号。
     * 
     * @return 目录编号。
     */
    @Override
    public int getContentIndex()
    {
        return mContentIndex;
    }

    /**
     * 获取标题。
     * 
     * @return 标题。
     */
    @Override
    public String getTitle()
    {
        return mTitle;
    }

    /**
     * 内容位置。
     * 
     * @return 位置
     */
    @Override
    public PointAnchor getContentAnchor()
    {
        return mContentAnchor;
    }

    /**
     * 页面位置。
     * 
     * @return 页面位置。
     */
    @Override
    public PageAnchor getPageAnchor()
    {
        // An anchor that reports itself invalid is replaced by a fresh one from the document; for
        // a MobiSinglePageAnchor that happens only while it is weak and its typesetting context is
        // invalid.
        if (mPageAnchor == null || mPageAnchor.getIsValid() == false)
        {
            mPageAnchor = mMobiDoc.getSinglePageAnchor(mContentAnchor);
        }
        return mPageAnchor;
    }

    /**
     * 获取子目录项。
     * 
     * @return 子目录项，没有则返回空数组。
     */
    @Override
    public ContentEntry[] getChildEntries()
    {
        return new MobiContentEntry[0];
    }

    /**
     * 获取子目录项数。
     * 
     * @return 子目录项数。
     */
    @Override
    public int getChildCount()
    {
        return 0;
    }

    /**
     * 获取下级目录深度。
     * 
     * @return 下级目录深度。
     */
    @Override
    public int getDepth()
    {
        return 0;
    }

    /**
     * 该目录项有效。
     * 
     * @return 目录项有效。
     */
    @Override
    public boolean isValid()
    {
        return true;
    }
}
