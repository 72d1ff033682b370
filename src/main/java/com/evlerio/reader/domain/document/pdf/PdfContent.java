/*
 * Defines PDF content backed by a fixed-layout book and a flow book. The fixed page count is read
 * from the fixed book.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.kernel.pdflib.DkpBook;
import com.evlerio.reader.domain.document.DocContent;

public abstract class PdfContent implements DocContent {
    public abstract DkpBook getDkpFixedBook();

    public abstract DkpBook getDkpFlowBook();

    public long getFixedPageCount() {
        return getDkpFixedBook().getPageCount();
    }
}
