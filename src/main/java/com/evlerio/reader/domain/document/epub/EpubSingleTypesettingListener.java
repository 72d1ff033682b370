/*
 * Callback for a single-page typesetting request, told when the page is done or has been
 * discarded.
 */
package com.evlerio.reader.domain.document.epub;

interface EpubSingleTypesettingListener {
    void onTypesettingDone(EpubSingleTypesettingResult result);
    void onTypesettingDiscarded(EpubSingleTypesettingResult result);
}
