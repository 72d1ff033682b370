/*
 * Text-document render parameters that add no fields; the copy constructor and copy() duplicate
 * state through the base class.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.DocRenderParams;

public class TxtRenderParams extends DocRenderParams {

    public TxtRenderParams() {
    }

    public TxtRenderParams(TxtRenderParams copy) {
        super(copy);
    }

    @Override
    public DocRenderParams copy() {
        return new TxtRenderParams(this);
    }
}
