/*
 * Callbacks for typesetting a single page: when it finishes and when its result is discarded.
 */
package com.evlerio.reader.domain.document.mobi;

interface MobiSingleTypesettingListener
{
    public void onTypesettingDone(MobiSingleTypesettingResult typesettingResult);

    public void onTypesettingDiscarded(MobiSingleTypesettingResult typesettingResult);
}
