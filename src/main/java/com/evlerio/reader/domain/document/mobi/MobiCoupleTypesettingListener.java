/*
 * Callbacks for typesetting a page pair: when typesetting finishes, when its assembly finishes,
 * and when the result is discarded.
 */
package com.evlerio.reader.domain.document.mobi;

interface MobiCoupleTypesettingListener
{
    public void onTypesettingDone(MobiCoupleTypesettingResult typesettingResult);

    public void onAssemblyDone(MobiCoupleTypesettingResult typesettingResult);

    public void onTypesettingDiscarded(MobiCoupleTypesettingResult typesettingResult);
}
