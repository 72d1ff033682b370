package com.evlerio.reader.domain.bookshelf;

public abstract class Annotation {
}
