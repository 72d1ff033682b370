/*
 * Declares access to a pair of page anchors, the first page and the second page.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.PageAnchor;

public interface CouplePageAnchor {
	public PageAnchor getFirstPageAnchor();
	public PageAnchor getSecondPageAnchor();
}
