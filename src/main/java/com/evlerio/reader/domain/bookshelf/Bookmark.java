package com.evlerio.reader.domain.bookshelf;

/**
 * A marked page: its start anchor is the page's position.
 */
public class Bookmark extends Annotation {
    protected Bookmark() {
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.BOOKMARK;
    }

    @Override
    public Annotation copy() {
        Bookmark that = new Bookmark();
        copyTo(that);
        return that;
    }
}
