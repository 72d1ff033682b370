package com.evlerio.reader.domain.document;

public enum WritingType {
    NORMAL, PAGE_COMIC, FRAME_COMIC, CANVAS_COMIC
}
