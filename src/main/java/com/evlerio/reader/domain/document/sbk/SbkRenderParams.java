package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.DocRenderParams;

/**
 * Render parameters for this format with no extra fields. copy goes through the copy constructor,
 * so the result keeps the SbkRenderParams type.
 */
public class SbkRenderParams extends DocRenderParams {
    public SbkRenderParams() {
        super();
    }

    public SbkRenderParams(SbkRenderParams other) {
        super(other);
    }

    @Override
    public DocRenderParams copy() {
        return new SbkRenderParams(this);
    }
}
