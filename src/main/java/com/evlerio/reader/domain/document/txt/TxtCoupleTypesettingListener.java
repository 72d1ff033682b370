/*
 * Callbacks for a two-page typesetting job, each passed its result: done, discarded, and assembly
 * done.
 */
package com.evlerio.reader.domain.document.txt;

interface TxtCoupleTypesettingListener {
    void onTypesettingDone(TxtCoupleTypesettingResult result);

    void onTypesettingDiscarded(TxtCoupleTypesettingResult result);

    void onAssemblyDone(TxtCoupleTypesettingResult result);
}
