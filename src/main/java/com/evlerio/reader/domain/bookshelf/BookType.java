package com.evlerio.reader.domain.bookshelf;

/**
 * The kind of book: a whole book, a trial part, or a serial fiction fetched by chapter.
 */
public enum BookType {
    NORMAL,
    TRIAL,
    SERIAL;
}
