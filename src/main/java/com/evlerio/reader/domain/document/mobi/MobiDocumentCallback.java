/*
 * Lets the host save and restore a MOBI document's content table and, for given layout parameters,
 * its pagination result as a two-dimensional long array.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.DocumentCallback;

public interface MobiDocumentCallback extends DocumentCallback
{
    public MobiContentEntryData[] restoreContentTable(MobiDocument document);

    public void saveContentTable(MobiDocument document, MobiContentEntryData[] contentTable);

    public long[][] restorePaginationResult(MobiDocument document, MobiLayoutParams layoutParams);

    public void savePaginationResult(MobiDocument document, MobiLayoutParams layoutParams, long[][] result);
}
