package com.evlerio.reader.domain.bookshelf;

/**
 * How a book's content is packed on disk.
 */
public enum BookPackageType {
    UNKNOWN,
    EPUB,
    EPUB_OPF,
    EPUB_DANGDANG,
    DIRECTORY,
    TXT,
    PDF,
    MOBI,
    AZW3,
    OTHER;
}
