package com.evlerio.reader.domain.bookshelf;

public class Comment extends Annotation {
}
