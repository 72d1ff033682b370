/*
 * Content table for EPUB documents that can also look up the entry for a given chapter index.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;

public abstract class EpubContentTable extends ContentTable {
    public abstract ContentEntry findChapterEntry(long chapterIndex);
}
