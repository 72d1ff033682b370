/*
 * Page anchor base type for EPUB documents, adding nothing to PageAnchor.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.PageAnchor;

public abstract class EpubPageAnchor extends PageAnchor {
}
