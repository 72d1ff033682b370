package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.CharAnchor;

public class SbkCharAnchor extends CharAnchor {
}
