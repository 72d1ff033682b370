/*
 * Holder filled by openEpub and cleared by closeEpub: the opened kernel book and, for incremental
 * opens, the id/path array used to open it.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.kernel.epublib.DkeBook;

public class EpubOpenResult {
    public String[] mDkeManifest = new String[0];
    public DkeBook mDkeBook = null;
}
