package com.evlerio.reader.domain.document.pdf;

public class PdfSinglePageAnchor {
}
