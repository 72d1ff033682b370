/*
 * Discarding this result also discards the result of its linked assembly request, so
 * mAssemblyRequest must be set before discard is called.
 */
package com.evlerio.reader.domain.document.txt;

class TxtCoupleTypesettingResult extends TxtTypesettingResult {
    public TxtTypesettingRequest mAssemblyRequest = null;
    @Override
    public void discard() {
        super.discard();
        mAssemblyRequest.mResult.discard();
    }
}
