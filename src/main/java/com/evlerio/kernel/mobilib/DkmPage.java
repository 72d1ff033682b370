/*
 * Describes one page's text span by start and end paragraph, element and character indexes, plus
 * its content, and keeps the ZLTextPage passed to setPage.
 */
package com.evlerio.kernel.mobilib;

import com.ebook.parselib.text.view.ZLTextPage;

public class DkmPage {
	public int startParaIdx;
	public int startElementIdx;
	public int startCharIdx;
	public int endParaIdx;
	public int endElementIdx;
	public int endCharIdx;
	public String content;

	private ZLTextPage page;
	
	public void setPage(ZLTextPage page)
	{
		this.page = page;
	}
	
	public ZLTextPage getPage() {
		return page;
	}
}
