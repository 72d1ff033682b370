package com.evlerio.reader.domain.bookshelf;

public class Bookmark extends Annotation {
}
