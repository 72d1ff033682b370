/*
 * Serves page sizes, rendering and the outline from a Pdfium document, and hands text, selection
 * and search calls to a second book that the legacy DkPdfLib opens on the same path when first
 * needed. Public page numbers are 1-based and become 0-based Pdfium indexes. Pages, the outline
 * and the legacy book are each built lazily, with double-checked locking on the book's monitor.
 * Flow-page methods return null or do nothing.
 */
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkRenderInfo;
import com.evlerio.pdfium.PdfDocument;
import com.evlerio.pdfium.PdfiumCore;

import java.util.ArrayList;
import java.util.List;

public class PdfiumBook extends DkpBook {

	/**
	 * Only the page-slot array is sized here, from Pdfium's page count; every slot starts null.
	 */
	protected PdfiumBook(PdfiumCore pdfiumCore, PdfDocument pdfiumDoc, DkPdfLib oldLib, String oldLibPath) {
		super(0);
		mPdfiumCore = pdfiumCore;
		mPdfiumDoc = pdfiumDoc;
		mDkpPages = new DkpPage[mPdfiumCore.getPageCount(mPdfiumDoc)];
		mOldLib = oldLib;
		mOldPath = oldLibPath;
	}
	
	/**
	 * Closes the Pdfium document, then closes the legacy book under the lock so this cannot
	 * overlap with oldBook() opening it. If the legacy book was never opened, that step is
	 * skipped.
	 */
	@Override
	public void close() {
		mPdfiumCore.closeDocument(mPdfiumDoc);
		synchronized (this) {
			if (null != mOldBook) {
				mOldBook.close();
			}
		}
	}

	@Override
	public void setPdfLib(DkPdfLib pdfLib) {
		
	}

	/**
	 * Casts the page's float width, which stays -1 until parseFixedPage has parsed that page.
	 */
	@Override
	public int getPageWidth(long page) {
		return (int)getPage(page).getWidth();
	}

	@Override
	public int getPageHeight(long page) {
		return (int)getPage(page).getHeight();
	}
	
	@Override
	public DkpPage acquireFixedPage(long page) {
		return getPage(page);
	}

	@Override
	synchronized public void releaseFixedPage(long page) {
		getPage(page);
	}

	@Override
	synchronized public DkpPageEx acquireFlowPage(DkFlowPosition pos,
			DkpFlowParserOption parserOption) {
		return null;
	}

	@Override
	synchronized public void releaseFlowPage(DkFlowPosition pos,
			DkpFlowParserOption parserOption) {
	}

	@Override
	public DkpPageEx acquireFlowPage(DkFlowPosition pos,
			DkpFlowParserOption parserOption, int recursive) {
		return null;
	}

	@Override
	synchronized public void releaseFlowPage(DkpPageEx pageEx) {
	}

	@Override
	public void setDefaultFont(String fontPath, int fontSize) {
		
	}

	@Override
	public void releaseAllPages() {
		
	}
	
	/**
	 * Parsing makes the page's width and height available. The two default positions stand for the
	 * page's start and end.
	 */
	@Override
	public DkFlowPosition[] parseFixedPage(long pageNo) {
		getPage(pageNo).parse();
		return new DkFlowPosition[]{new DkFlowPosition(), new DkFlowPosition()};
	}
	
	@Override
	public void renderFixedPage(DkRenderInfo renderInfo) {
		renderPage(renderInfo);
	}
	
	@Override
	public void renderFlowPage(DkFlowRenderOption renderOption,
			DkFlowPosition pos, DkpFlowParserOption parserOption) {
	}
	
	/**
	 * Subtracts 1 here and oldFindTextInPage adds it back, so page 3 reaches the legacy book as
	 * page 3.
	 */
	@Override
	public DkpSearchResult[] findTextInPage(long fixedPageNo, String text, int searchType) {
		return oldFindTextInPage((int)fixedPageNo - 1, text, searchType);
	}
	
	@Override
	public int getPageCount() {
		return mDkpPages.length;
	}
	
	/**
	 * Builds the whole outline once and publishes the list only when it is complete, so the
	 * unlocked check never sees a partial list. Each item's ID equals its index in the list, and
	 * item 0 is the root. An ID outside the list throws from ArrayList.get.
	 */
	@Override
	public DkpOutlineItem[] getChildOutlineItems(int itemID) {
		if (null != mOutlineItems) {
			return ((PdfiumOutlineItem)mOutlineItems.get(itemID)).mChildren;
		}
		synchronized (this) {
			if (null != mOutlineItems) {
				return ((PdfiumOutlineItem)mOutlineItems.get(itemID)).mChildren;
			}
			ArrayList<DkpOutlineItem> outlineItems = new ArrayList<DkpOutlineItem>();
			List<PdfDocument.Bookmark> bookmarks = mPdfiumCore.getTableOfContents(mPdfiumDoc);
			// item 0 is the synthetic root holding the top-level bookmarks
			PdfiumOutlineItem item = new PdfiumOutlineItem(0, "", 0L, bookmarks.size() > 0);
			outlineItems.add(item);
			if (item.mHasChild) {
				item.mChildren = loadOutlineItems(outlineItems, bookmarks);
			} else {
				item.mChildren = new DkpOutlineItem[0];
			}
			mOutlineItems = outlineItems;
		}
		return ((PdfiumOutlineItem)mOutlineItems.get(itemID)).mChildren;
	}

	/**
	 * Page 1 maps to slot 0 and Pdfium index 0. The second check inside the lock ensures each slot
	 * gets exactly one PdfiumPage.
	 */
	@Override
	protected DkpPage getPage(long page) {
		if (null != mDkpPages[(int)page - 1]) {
			return mDkpPages[(int)page - 1];
		}
		synchronized (this) {
			if (null != mDkpPages[(int)page - 1]) {
				return mDkpPages[(int)page - 1];
			}
			mDkpPages[(int)page - 1] = new PdfiumPage(this, mPdfiumCore, mPdfiumDoc, (int)page - 1);
			return mDkpPages[(int)page - 1];
		}
	}
	
	@Override
	protected DkpPageEx getPageEx(DkFlowPosition pos,
			DkpFlowParserOption parserOption, int recursive) {
		return null;
	}

	@Override
	protected void releasePageEx(DkpPageEx pageEx) {
	}

	@Override
	protected void releasePage(DkpPage page) {
	}
	
	/**
	 * Shifts the bitmap by the scaled top-left corner of the page rectangle and scales the full
	 * page size. For example, mX0 = 100, scale 2 and width 600 give x = -200 and w = 1200.
	 */
	@Override
	protected void renderPage(DkRenderInfo renderInfo) {
		int x = -(int)(renderInfo.mPageRect.mX0 * renderInfo.mScale);
		int y = -(int)(renderInfo.mPageRect.mY0 * renderInfo.mScale);
		int	w = (int)(getPageWidth(renderInfo.mPageNum) * renderInfo.mScale);
		int	h = (int)(getPageHeight(renderInfo.mPageNum) * renderInfo.mScale);
		mPdfiumCore.renderPageBitmap(mPdfiumDoc, renderInfo.mBitmap, (int)renderInfo.mPageNum - 1, x, y, w, h, true);
	}
	
	// Text operations are delegated to the legacy engine, which uses 1-based page numbers.
	protected String oldGetTextContentOfRange(int page, DkFlowPosition posFirst, DkFlowPosition posLast) {
		return oldBook().getPage(page + 1).getTextContentOfRange(posFirst, posLast);
	}
	
	protected DkBox[] oldGetTextRects(int page, DkFlowPosition posFirst, DkFlowPosition posLast) {
		return oldBook().getPage(page + 1).getTextRects(posFirst, posLast);
	}
	
	protected DkFlowPosition[] oldHitTestTextRange(int page, DkPos pos) {
		return oldBook().getPage(page + 1).hitTestTextRange(pos);
	}
	
	protected DkFlowPosition[] oldGetSelectionRange(int page, DkPos posFirst, DkPos posLast) {
		return oldBook().getPage(page + 1).getSelectionRange(posFirst, posLast);
	}
	
	protected DkFlowPosition[] oldGetCharPositions(int page) {
		return oldBook().getPage(page + 1).getCharPositions();
	}
	
	protected CharSequence oldGetChars(int page) {
		return oldBook().getPage(page + 1).getChars();
	}
	
	protected DkpSearchResult[] oldFindTextInPage(int page, String searchText, int searchType) {
		return oldBook().getPage(page + 1).findTextInPage(searchText, searchType);
	}
	
	/**
	 * Walks the bookmarks depth first and gives each item the current list size as its ID before
	 * adding it, so IDs match indices. Bookmarks A (with child A1) and B become IDs 1, 2 and 3.
	 * Pdfium's 0-based page index is stored 1-based.
	 */
	private DkpOutlineItem[] loadOutlineItems(List<DkpOutlineItem> items, List<PdfDocument.Bookmark> bookmarks)
	{
		DkpOutlineItem[] outlineItems = new DkpOutlineItem[bookmarks.size()];
		for (int i = 0; i < outlineItems.length; i++) {
			PdfDocument.Bookmark bookmark = bookmarks.get(i);
			PdfiumOutlineItem item = new PdfiumOutlineItem(items.size(), bookmark.getTitle(), bookmark.getPageIdx() + 1, bookmark.hasChildren());
			items.add(item);
			item.mChildren = loadOutlineItems(items, bookmark.getChildren());
			outlineItems[i] = item;
		}
		return outlineItems;
	}
	
	/**
	 * Hands the legacy library to the book before publishing it. A null result is not stored, so
	 * the next call tries to open the book again.
	 */
	private DkpBook oldBook() {
		if (null != mOldBook) {
			return mOldBook;
		}
		synchronized (this) {
			if (null != mOldBook) {
				return mOldBook;
			}
			DkpBook book = mOldLib.openBook(mOldPath);
			if (null != book) {
				book.setPdfLib(mOldLib);
				mOldBook = book;
			}
			return book;
		}
	}
	
	private final PdfiumCore mPdfiumCore;
	private final PdfDocument mPdfiumDoc;
	private final DkpPage[] mDkpPages;
	
	private final DkPdfLib mOldLib;
	private final String mOldPath;
	private volatile DkpBook mOldBook = null;

	private volatile ArrayList<DkpOutlineItem> mOutlineItems = null;
}
