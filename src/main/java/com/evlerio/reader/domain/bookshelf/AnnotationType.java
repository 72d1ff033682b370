package com.evlerio.reader.domain.bookshelf;

/**
 * The kind of an annotation stored for a book.
 */
public enum AnnotationType {
    BOOKMARK,
    COMMENT,
    IDEA;
}
