/*
 * Callbacks for when a single-page typesetting request finishes or is discarded.
 */
package com.evlerio.reader.domain.document.pdf;

public interface PdfSingleTypesettingListener {
    void onTypesettingDone(PdfSingleTypesettingResult result);

    void onTypesettingDiscarded(PdfSingleTypesettingResult result);
}
