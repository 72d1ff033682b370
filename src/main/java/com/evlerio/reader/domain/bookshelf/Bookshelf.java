package com.evlerio.reader.domain.bookshelf;

public class Bookshelf extends LocalBookshelf {
    public static Bookshelf get() { return null; }
}
