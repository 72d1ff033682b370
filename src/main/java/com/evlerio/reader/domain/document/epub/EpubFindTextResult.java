/*
 * Base type for EPUB text search results: a FindTextResult built from the searched text, which is
 * also Runnable and leaves run() to subclasses.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.FindTextResult;

public abstract class EpubFindTextResult extends FindTextResult implements Runnable {
    public EpubFindTextResult(String findText) {
        super(findText);
    }
}
