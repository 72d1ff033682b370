/*
 * Abstract table of contents for this format that can look up the entry for a given chapter index.
 */
package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;

public abstract class SbkContentTable extends ContentTable {
    public SbkContentTable() {
    }

    public abstract ContentEntry findChapterEntry(long chapterIndex);
}
