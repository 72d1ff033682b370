/*
 * Typesetting result for a page pair; discarding it also discards the assembly request's result,
 * so mAssemblyRequest must be set first.
 */
package com.evlerio.reader.domain.document.mobi;

class MobiCoupleTypesettingResult extends MobiTypesettingResult
{
    /**
     * 合排装订请求。
     */
    public MobiTypesettingRequest mAssemblyRequest = null;

    @Override
    public void discard()
    {
        super.discard();

        mAssemblyRequest.mResult.discard();
    }
}
