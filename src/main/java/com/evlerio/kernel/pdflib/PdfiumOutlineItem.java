/*
 * Outline entry that carries its child entries; PdfiumBook fills them in after construction.
 */
package com.evlerio.kernel.pdflib;

public class  PdfiumOutlineItem extends DkpOutlineItem {

	public PdfiumOutlineItem(int itemID, String title, long pageNo, boolean hasChild) {
		super(itemID, title, pageNo, hasChild);
		mChildren = null;
	}

	public DkpOutlineItem[] mChildren;
}
