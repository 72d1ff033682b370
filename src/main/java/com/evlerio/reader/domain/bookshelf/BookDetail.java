package com.evlerio.reader.domain.bookshelf;

public class BookDetail {
}
