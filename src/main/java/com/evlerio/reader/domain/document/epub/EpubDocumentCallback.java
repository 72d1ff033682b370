/*
 * Host hooks an EPUB document calls to get its book type, load resources, query or repair
 * certificate byte parts, and restore or save pagination results keyed by document, title and
 * layout params.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.document.DocumentCallback;

public interface EpubDocumentCallback extends DocumentCallback {
	public BookType getBookType();

	public EpubResource getResource(EpubResourceDescriptor resDesc, boolean isMandatory);

	public byte[][] queryCert(String certFmt);

	public byte[][] repairCert();

	public long[][] restorePaginationResult(EpubDocument document, String title, EpubLayoutParams layoutIdentity);

	public void savePaginationResult(EpubDocument document, String title, EpubLayoutParams layoutIdentity,
			long[][] layoutResult);
}
