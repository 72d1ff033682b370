/*
 * Typesetting result whose discard also discards its assembly request's result, so
 * mAssemblyRequest must be set first.
 */
package com.evlerio.reader.domain.document.epub;

class EpubCoupleTypesettingResult extends EpubTypesettingResult {
	public EpubTypesettingRequest mAssemblyRequest = null;

	@Override
	public void discard() {
		super.discard();
		mAssemblyRequest.mResult.discard();
	}
}
