package com.evlerio.reader.domain.bookshelf;

/**
 * Why a book can be read only in part or for a while.
 */
public enum BookLimitType {
    NONE,
    TIME,
    CONTENT,
    VIP;
}
