package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.CharAnchor;

public class PdfCharAnchor extends CharAnchor {
}
