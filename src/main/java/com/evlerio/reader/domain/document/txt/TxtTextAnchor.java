package com.evlerio.reader.domain.document.txt;

public class TxtTextAnchor {
}
