package com.evlerio.kernel.ddlib;

import com.dangdang.reader.dread.format.Book;
import com.evlerio.kernel.epublib.DKETocPointWrapper;

import java.util.List;

/**
 * The table of contents of a DangDang book as the kernel's table: one node per navigation point,
 * its children made from the point's sub-points.
 */
public class DdTocPointWrapper extends DKETocPointWrapper {
    public DdTocPointWrapper(DKETocPointWrapper parent, List<Book.BaseNavPoint> navPoints) {
        super("", 0, "", parent == null ? 0 : parent.GetDepth() + 1, true);
        addChildren(navPoints);
    }

    private DdTocPointWrapper(DdTocPointWrapper parent, Book.BaseNavPoint navPoint) {
        super(navPoint.lableText, navPoint.chapterIndex, navPoint.anchor, parent.GetDepth() + 1, true);
        addChildren(navPoint.subNavPoints);
    }

    private void addChildren(List<Book.BaseNavPoint> navPoints) {
        if (navPoints == null) {
            return;
        }
        for (Book.BaseNavPoint navPoint : navPoints) {
            addChild(new DdTocPointWrapper(this, navPoint));
        }
    }
}
