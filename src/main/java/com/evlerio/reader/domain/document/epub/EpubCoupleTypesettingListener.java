/*
 * Callbacks reporting a couple typesetting result when typesetting finishes, assembly finishes, or
 * it is discarded.
 */
package com.evlerio.reader.domain.document.epub;

interface EpubCoupleTypesettingListener {
	void onTypesettingDone(EpubCoupleTypesettingResult result);
	void onAssemblyDone(EpubCoupleTypesettingResult result);
	void onTypesettingDiscarded(EpubCoupleTypesettingResult result);
}
