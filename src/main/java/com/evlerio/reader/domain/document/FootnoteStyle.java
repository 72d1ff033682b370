package com.evlerio.reader.domain.document;

public enum FootnoteStyle {
    NONE, BUBBLE, PAPERTAPE
}
