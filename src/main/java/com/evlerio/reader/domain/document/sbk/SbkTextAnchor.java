package com.evlerio.reader.domain.document.sbk;

public class SbkTextAnchor {
}
