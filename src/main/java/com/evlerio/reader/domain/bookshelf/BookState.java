package com.evlerio.reader.domain.bookshelf;

/**
 * The state of a shelf book's local file.
 */
public enum BookState {
    NORMAL,
    CLOUD_ONLY,
    DOWNLOADING,
    UPDATING;
}
