package com.evlerio.reader.domain.bookshelf;

/**
 * What a book holds, probed from its package.
 */
public enum BookContent {
    UNKNOWN,
    NORMAL,
    FRAME_COMIC,
    PAGE_COMIC,
    VERTICAL_COMIC,
    AUDIO_TEXT;
}
