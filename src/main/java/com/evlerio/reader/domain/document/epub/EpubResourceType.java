package com.evlerio.reader.domain.document.epub;

/**
 * In the order of the kernel's resource type numbers.
 */
public enum EpubResourceType {
    STRUCT, TEXT, IMAGE, FONT, MEDIA
}
