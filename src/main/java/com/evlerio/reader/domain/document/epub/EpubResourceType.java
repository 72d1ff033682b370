package com.evlerio.reader.domain.document.epub;

public enum EpubResourceType {
    STRUCT, TEXT, IMAGE, FONT, MEDIA
}
