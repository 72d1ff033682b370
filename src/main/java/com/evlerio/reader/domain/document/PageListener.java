/*
 * Callbacks for when a document finishes typesetting a page or fails to render it.
 */
package com.evlerio.reader.domain.document;

public interface PageListener {
	public void onPageTypesetted(Document doc, PageDrawable page);

	public void onPageRenderFailed(Document doc, PageDrawable page);
}
