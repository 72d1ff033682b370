/*
 * Lets a PDF document save its pagination result as a two-dimensional long array and restore it
 * later, each call passing the document and the layout parameters.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.DocumentCallback;

public interface PdfDocumentCallback extends DocumentCallback
{
	public void savePaginationResult(PdfDocument doc, PdfLayoutParams layoutParams, long[][] result);
	
	public long[][] restorePaginationResult(PdfDocument doc, PdfLayoutParams layoutParams);
}
