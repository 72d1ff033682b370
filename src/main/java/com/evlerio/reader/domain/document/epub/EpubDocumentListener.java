/*
 * EPUB-specific listener type that adds no methods to DocumentListener.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.DocumentListener;

public interface EpubDocumentListener extends DocumentListener {
}
