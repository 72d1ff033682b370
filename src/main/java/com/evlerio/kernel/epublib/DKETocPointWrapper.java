package com.evlerio.kernel.epublib;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a book's table of contents: its title, the chapter (and portion id in it) it leads
 * to, its depth (the root is 0) and its children.
 */
public class DKETocPointWrapper {
    protected final List<DKETocPointWrapper> mChildren = new ArrayList<DKETocPointWrapper>();
    protected String mTitle = "";
    protected long mChapterIndex = 0;
    protected String mPortionId = "";
    protected int mDepth = 0;
    protected boolean mValid = true;

    public DKETocPointWrapper() {
    }

    public DKETocPointWrapper(String title, long chapterIndex, String portionId, int depth, boolean valid) {
        mTitle = title == null ? "" : title;
        mChapterIndex = chapterIndex;
        mPortionId = portionId == null ? "" : portionId;
        mDepth = depth;
        mValid = valid;
    }

    public void addChild(DKETocPointWrapper child) {
        mChildren.add(child);
    }

    public long GetChildCount() {
        return mChildren.size();
    }

    public DKETocPointWrapper getChildByIndexEx(int index) {
        return index >= 0 && index < mChildren.size() ? mChildren.get(index) : null;
    }

    /**
     * The chapter the entry leads to; the place in it is given by the portion id.
     */
    public void GetDestPosition(DKFlowPosition position) {
        position.chapterIndex = mChapterIndex;
        position.paraIndex = 0;
        position.atomIndex = 0;
    }

    public String GetTitle() {
        return mTitle;
    }

    public String getDestPortionId() {
        return mPortionId;
    }

    public int GetDepth() {
        return mDepth;
    }

    public boolean IsContentValid() {
        return mValid;
    }
}
