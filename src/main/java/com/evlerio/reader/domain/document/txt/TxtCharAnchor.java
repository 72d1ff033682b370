package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.CharAnchor;

public class TxtCharAnchor extends CharAnchor {
}
