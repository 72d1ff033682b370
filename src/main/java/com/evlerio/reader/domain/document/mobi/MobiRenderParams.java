/*
 * MOBI render parameters; copy goes through the copy constructor, so the copy keeps the
 * MobiRenderParams type.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.DocRenderParams;

public class MobiRenderParams extends DocRenderParams
{
    public MobiRenderParams()
    {
        super();
    }

    public MobiRenderParams(MobiRenderParams other)
    {
        super(other);
    }

    public DocRenderParams copy()
    {
        return new MobiRenderParams(this);
    }
}
