package com.evlerio.reader.domain.bookshelf;

/**
 * The kind of a shelf category.
 */
public enum BookCategoryType {
    CUSTOM,
    MAIN;
}
