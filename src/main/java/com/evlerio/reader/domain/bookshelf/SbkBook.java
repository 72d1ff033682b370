package com.evlerio.reader.domain.bookshelf;

public class SbkBook extends Book {
}
