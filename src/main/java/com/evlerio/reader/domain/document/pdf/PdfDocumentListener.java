/*
 * A PDF-specific DocumentListener that adds no methods of its own.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.DocumentListener;

public interface PdfDocumentListener extends DocumentListener
{

}
