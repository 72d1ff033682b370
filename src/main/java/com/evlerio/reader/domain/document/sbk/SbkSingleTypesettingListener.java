package com.evlerio.reader.domain.document.sbk;

/**
 * Receives a single-page typesetting result, either when it is done or when it is discarded.
 */
public interface SbkSingleTypesettingListener {
    void onTypesettingDone(SbkSingleTypesettingResult result);
    void onTypesettingDiscarded(SbkSingleTypesettingResult result);
}
