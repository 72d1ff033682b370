/*
 * Represents one page of a PdfiumBook by its 0-based Pdfium index. Its size is known only after
 * parse() opens the page in Pdfium; until then width and height read -1. The start and end
 * positions are fresh default positions. Every text, selection and search call passes the index to
 * the book's legacy helpers, which shift it to the 1-based number the legacy book expects.
 */
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkPos;
import com.evlerio.pdfium.PdfDocument;
import com.evlerio.pdfium.PdfiumCore;

public class PdfiumPage extends DkpPage {

	public PdfiumPage(PdfiumBook pdfiumBook, PdfiumCore pdfiumCore, PdfDocument pdfiumDoc, int pageIndex) {
		super(0, 0);
		mPdfiumBook = pdfiumBook;
		mPdfiumCore = pdfiumCore;
		mPdfiumDoc = pdfiumDoc;
		mPageIndex = pageIndex;
	}

	@Override
	protected DkFlowPosition getPageStartPos() {
		return new DkFlowPosition();
	}

	@Override
	protected DkFlowPosition getPageEndPos() {
		return new DkFlowPosition();
	}

	@Override
	protected float getWidth() {
		return (float)mPageWidth;
	}

	@Override
	protected float getHeight() {
		return (float)mPageHeight;
	}

	@Override
	protected void freePageContent() {
		
	}

	/**
	 * Opens the page in Pdfium before reading its size. A second parse opens it again and
	 * overwrites the stored size.
	 */
	@Override
	protected void parse() {
		mPdfiumCore.openPage(mPdfiumDoc, mPageIndex);
		mPageWidth = mPdfiumCore.getPageWidth(mPdfiumDoc, mPageIndex);
		mPageHeight = mPdfiumCore.getPageHeight(mPdfiumDoc, mPageIndex);
	}
	
	@Override
	public String getTextContentOfRange(DkFlowPosition posFirst,
			DkFlowPosition posLast) {
		return mPdfiumBook.oldGetTextContentOfRange(mPageIndex, posFirst, posLast);
	}

	@Override
	public DkBox[] getTextRects(DkFlowPosition posFirst, DkFlowPosition posLast) {
		return mPdfiumBook.oldGetTextRects(mPageIndex, posFirst, posLast);
	}

	@Override
	public DkFlowPosition[] getSelectionRange(DkPos posFirst, DkPos posLast) {
		return mPdfiumBook.oldGetSelectionRange(mPageIndex, posFirst, posLast);
	}

	@Override
	public DkFlowPosition[] hitTestTextRange(DkPos pos) {
		return mPdfiumBook.oldHitTestTextRange(mPageIndex, pos);
	}

	@Override
	public DkFlowPosition[] getCharPositions() {
		return mPdfiumBook.oldGetCharPositions(mPageIndex);
	}

	@Override
	public CharSequence getChars() {
		return mPdfiumBook.oldGetChars(mPageIndex);
	}

	@Override
	protected DkpSearchResult[] findTextInPage(String searchText, int searchType) {
		return mPdfiumBook.oldFindTextInPage(mPageIndex, searchText, searchType);
	}
	
	private final PdfiumBook mPdfiumBook;
	
	private final PdfiumCore mPdfiumCore;
	private final PdfDocument mPdfiumDoc;
	
	private final int mPageIndex;
	
	/**
	 * -1 marks a size not yet read, so getWidth and getHeight return -1.0 until parse runs.
	 */
	private int mPageWidth = -1;
	private int mPageHeight = -1;

}
