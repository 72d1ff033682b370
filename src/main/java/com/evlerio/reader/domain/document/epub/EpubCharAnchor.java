package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.CharAnchor;

public class EpubCharAnchor extends CharAnchor {
}
