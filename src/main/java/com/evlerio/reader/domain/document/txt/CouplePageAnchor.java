/*
 * Describes a two-page position as a pair of single-page anchors, first page then second.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.PageAnchor;

/**
 * 双页位置，由第一页和第二页的单页位置组成。
 */
public interface CouplePageAnchor {
    PageAnchor getFirstPageAnchor();

    PageAnchor getSecondPageAnchor();
}
