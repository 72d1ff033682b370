/*
 * PDF render parameters with no extra fields; copy goes through the copy constructor so the result
 * keeps the PDF type.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.DocRenderParams;

public class PdfRenderParams extends DocRenderParams {
    public PdfRenderParams() {
    }

    public PdfRenderParams(PdfRenderParams params) {
        super(params);
    }

    @Override
    public DocRenderParams copy() {
        return new PdfRenderParams(this);
    }
}
