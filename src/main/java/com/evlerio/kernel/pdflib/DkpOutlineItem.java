package com.evlerio.kernel.pdflib;

/**
 * An entry of a PDF outline: its id, its title, the 1-based page it leads to (0 for none) and
 * whether it has children.
 */
public class DkpOutlineItem {
    public final int mIndex;
    public final String mTitle;
    public final long mDestPageNum;
    public final boolean mHasChild;

    public DkpOutlineItem(int itemID, String title, long pageNo, boolean hasChild) {
        mIndex = itemID;
        mTitle = title == null ? "" : title;
        mDestPageNum = pageNo;
        mHasChild = hasChild;
    }
}
