/*
 * Lets the host save and restore a text document's table of contents and its pagination.
 * Pagination is keyed by layout parameters and stored as a two-dimensional int array.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.DocumentCallback;

public interface TxtDocumentCallback extends DocumentCallback {
    TxtContentEntryData[] restoreContentTable(TxtDocument txtDoc);

    void saveContentTable(TxtDocument txtDoc, TxtContentEntryData[] entries);

    int[][] restorePaginationResult(TxtDocument txtDoc, TxtLayoutParams params);

    void savePaginationResult(TxtDocument txtDoc, TxtLayoutParams params, int[][] pagination);
}
